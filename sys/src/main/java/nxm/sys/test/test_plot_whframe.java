/*
 * Builds a Swing window for a hand-run plotting test. A human tester follows the instructions
 * shown at the top and then picks PASS or FAIL. The constructor calls initComponents, which first
 * creates every component into fields and then assembles nested containers from the innermost
 * outward. The containers are the far-left pass/fail column, a full-width top strip, and a
 * scrollable main area. The main area holds instructions, a tabbed left column, logging and world
 * views at the bottom, and tabbed raster and line plots in the center. The window ends with a pack
 * and a screen fit. The frame keeps no state beyond these component fields, and the only listener
 * attached is the one on jCheckBox17.
 */
package nxm.sys.test;

/**
 * A top-level JFrame whose whole content is fixed when it is constructed; the class adds no public
 * methods beyond the constructor.
 */
public class test_plot_whframe extends javax.swing.JFrame {

    /**
     * All fields are null until initComponents runs, so any code added here that touches a
     * component must come after that call or it will throw a NullPointerException.
     */
    public test_plot_whframe() {
        initComponents();
    }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    // Every component is instantiated up front, before any property or layout is set, so the
    // layout code further down can refer to any field no matter which container is assembled
    // first; reordering the wiring below is therefore safe, but removing a line here leaves a
    // later reference null.
    main = new javax.swing.ButtonGroup();
    WorldFeatures = new javax.swing.ButtonGroup();
    FarLeftPanel = new javax.swing.JPanel();
    ExitPanel = new javax.swing.JPanel();
    PassFailPanel = new javax.swing.JPanel();
    pass = new javax.swing.JButton();
    fail = new javax.swing.JButton();
    ExitLabel = new javax.swing.JLabel();
    jInternalFrame3 = new javax.swing.JInternalFrame();
    jInternalFrame2 = new javax.swing.JInternalFrame();
    jScrollPane2 = new javax.swing.JScrollPane();
    OuterMainPanel = new javax.swing.JPanel();
    MainPanel = new javax.swing.JPanel();
    LeftMainPanel = new javax.swing.JPanel();
    LeftPanelWithTabbedPanes = new javax.swing.JPanel();
    InputSelector = new javax.swing.JTabbedPane();
    AllDesktopPane = new javax.swing.JDesktopPane();
    jScrollPane1 = new javax.swing.JScrollPane();
    AllTable = new javax.swing.JTable();
    SelectionDesktopPane = new javax.swing.JDesktopPane();
    SignalInfo = new javax.swing.JTabbedPane();
    jDesktopPane1 = new javax.swing.JDesktopPane();
    TimeLabel = new javax.swing.JLabel();
    TimeTextField = new javax.swing.JTextField();
    FreqLabel = new javax.swing.JLabel();
    FreqTextField = new javax.swing.JTextField();
    ThrottleLabel = new javax.swing.JLabel();
    ThrottleTextField = new javax.swing.JTextField();
    MoreSigInfo = new javax.swing.JPanel();
    PipeStatus = new javax.swing.JTabbedPane();
    PipeMonitors = new javax.swing.JDesktopPane();
    pane0 = new nxm.sys.libg.MidasControls();
    ExtraTab = new javax.swing.JDesktopPane();
    InstructionPanel = new javax.swing.JPanel();
    InstructionScrollPane = new javax.swing.JScrollPane();
    InstructionArea = new javax.swing.JTextArea();
    BottomPanel = new javax.swing.JPanel();
    LoggingTabbedPane = new javax.swing.JTabbedPane();
    DataPanel = new javax.swing.JPanel();
    DataScrollPanel = new javax.swing.JScrollPane();
    DataTextArea = new javax.swing.JTextArea();
    LogPanel = new javax.swing.JPanel();
    LogScrollPane = new javax.swing.JScrollPane();
    LogTextArea = new javax.swing.JTextArea();
    MetaPanel = new javax.swing.JPanel();
    MetaScrollPane = new javax.swing.JScrollPane();
    MetaTextArea = new javax.swing.JTextArea();
    WorldDesktopPane = new javax.swing.JDesktopPane();
    WorldMidasDisplay = new nxm.sys.libg.MidasDisplay();
    WorldSlider = new javax.swing.JSlider();
    EllipseButton = new javax.swing.JRadioButton();
    LabelsButton = new javax.swing.JRadioButton();
    PlotPanels = new javax.swing.JPanel();
    PlotsTabbedPane = new javax.swing.JTabbedPane();
    RasterPlotsPanel = new javax.swing.JPanel();
    RasterPlotsControlPanel = new javax.swing.JPanel();
    RasterPlotsControlDesktopPane = new javax.swing.JDesktopPane();
    RasterScrollBar = new javax.swing.JScrollBar();
    RasterRB1 = new javax.swing.JRadioButton();
    RasterRB2 = new javax.swing.JRadioButton();
    RasterRB3 = new javax.swing.JRadioButton();
    RasterRB4 = new javax.swing.JRadioButton();
    RasterRB5 = new javax.swing.JRadioButton();
    RasterRB6 = new javax.swing.JRadioButton();
    RasterRB7 = new javax.swing.JRadioButton();
    RasterDisplaysDesktopPane = new javax.swing.JDesktopPane();
    RasterDesktopPane6 = new javax.swing.JDesktopPane();
    RasterDisplay6 = new nxm.sys.libg.MidasDisplay();
    jCheckBox17 = new javax.swing.JCheckBox();
    jCheckBox6 = new javax.swing.JCheckBox();
    RasterDesktopPane4 = new javax.swing.JDesktopPane();
    RasterDisplay4 = new nxm.sys.libg.MidasDisplay();
    jCheckBox4 = new javax.swing.JCheckBox();
    jCheckBox15 = new javax.swing.JCheckBox();
    RasterDesktopPane2 = new javax.swing.JDesktopPane();
    RasterDisplay2 = new nxm.sys.libg.MidasDisplay();
    jCheckBox2 = new javax.swing.JCheckBox();
    jCheckBox13 = new javax.swing.JCheckBox();
    RasterDesktopPane1 = new javax.swing.JDesktopPane();
    RasterDisplay1 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR1 = new javax.swing.JCheckBox();
    RasterCheckW1 = new javax.swing.JCheckBox();
    RasterDesktopPane3 = new javax.swing.JDesktopPane();
    RasterDisplay3 = new nxm.sys.libg.MidasDisplay();
    RasterCheckW3 = new javax.swing.JCheckBox();
    RasterCheckR3 = new javax.swing.JCheckBox();
    RasterDesktopPane5 = new javax.swing.JDesktopPane();
    RasterDisplay5 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR5 = new javax.swing.JCheckBox();
    RasterCheckW5 = new javax.swing.JCheckBox();
    RasterDesktopPane7 = new javax.swing.JDesktopPane();
    RasterDisplay7 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR7 = new javax.swing.JCheckBox();
    RasterCheckW7 = new javax.swing.JCheckBox();
    RasterDesktopPane8 = new javax.swing.JDesktopPane();
    RasterDisplay8 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR8 = new javax.swing.JCheckBox();
    RasterCheckW8 = new javax.swing.JCheckBox();
    RasterDesktopPane9 = new javax.swing.JDesktopPane();
    RasterDisplay9 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR9 = new javax.swing.JCheckBox();
    RasterCheckW9 = new javax.swing.JCheckBox();
    RasterDesktopPane10 = new javax.swing.JDesktopPane();
    RasterDisplay10 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR10 = new javax.swing.JCheckBox();
    RasterCheckW10 = new javax.swing.JCheckBox();
    RasterDesktopPane11 = new javax.swing.JDesktopPane();
    RasterDisplay11 = new nxm.sys.libg.MidasDisplay();
    RasterCheckR11 = new javax.swing.JCheckBox();
    RasterCheckW11 = new javax.swing.JCheckBox();
    LinePlotsPanel = new javax.swing.JPanel();
    jDesktopPane2 = new javax.swing.JDesktopPane();
    LinePlot1 = new nxm.sys.libg.MidasDisplay();
    LinePlot2 = new nxm.sys.libg.MidasDisplay();
    LinePlot3 = new nxm.sys.libg.MidasDisplay();
    LinePlot4 = new nxm.sys.libg.MidasDisplay();
    LinePlot5 = new nxm.sys.libg.MidasDisplay();
    LinePlot6 = new nxm.sys.libg.MidasDisplay();
    LinePlot7 = new nxm.sys.libg.MidasDisplay();
    LinePlot8 = new nxm.sys.libg.MidasDisplay();
    LinePlot9 = new nxm.sys.libg.MidasDisplay();
    LinePlot10 = new nxm.sys.libg.MidasDisplay();
    LinePlot11 = new nxm.sys.libg.MidasDisplay();

    // With DO_NOTHING_ON_CLOSE the window's close control neither hides nor disposes the frame, so
    // it stays open until code disposes it. The title is set as a literal string, percent sign
    // included.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("%TEST_PLOT_JINTERNALFRAME");

    FarLeftPanel.setLayout(new java.awt.BorderLayout());

    ExitPanel.setLayout(new java.awt.BorderLayout());

    // A 2-row, 1-column grid stacks PASS above FAIL and gives both buttons the same size,
    // splitting the panel's height evenly between them.
    PassFailPanel.setLayout(new java.awt.GridLayout(2, 1));

    // The color is plain RGB (0, 102, 0), a green text for PASS; FAIL below uses (204, 0, 0), a
    // red. Each button joins the group main, which allows at most one of its buttons to be
    // selected at a time, and is then placed in the grid.
    pass.setForeground(new java.awt.Color(0, 102, 0));
    pass.setText("PASS");
    main.add(pass);
    PassFailPanel.add(pass);

    fail.setForeground(new java.awt.Color(204, 0, 0));
    fail.setText("FAIL");
    main.add(fail);
    PassFailPanel.add(fail);

    // In BorderLayout the WEST label keeps its preferred width and the CENTER grid of buttons
    // takes all remaining width, so the buttons widen with the column while the label stays fixed.
    ExitPanel.add(PassFailPanel, java.awt.BorderLayout.CENTER);

    ExitLabel.setText("Exit with Status =  ");
    ExitPanel.add(ExitLabel, java.awt.BorderLayout.WEST);
    ExitLabel.getAccessibleContext().setAccessibleDescription("");

    // The exit controls sit at NORTH and so take only their preferred height; jInternalFrame3
    // fills the CENTER below them and absorbs the column's remaining height.
    FarLeftPanel.add(ExitPanel, java.awt.BorderLayout.NORTH);

    // JInternalFrame is invisible by default, so this call is needed for it to be laid out and
    // painted at all. Its content is a single horizontal gap of preferred width 150 and a vertical
    // gap of 0, which gives the far-left column a preferred width driven by that 150 plus the
    // frame's own insets.
    jInternalFrame3.setVisible(true);

    javax.swing.GroupLayout jInternalFrame3Layout = new javax.swing.GroupLayout(jInternalFrame3.getContentPane());
    jInternalFrame3.getContentPane().setLayout(jInternalFrame3Layout);
    jInternalFrame3Layout.setHorizontalGroup(
      jInternalFrame3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 150, Short.MAX_VALUE)
    );
    jInternalFrame3Layout.setVerticalGroup(
      jInternalFrame3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 0, Short.MAX_VALUE)
    );

    FarLeftPanel.add(jInternalFrame3, java.awt.BorderLayout.CENTER);

    // The far-left column goes at WEST of the frame's content pane, so it keeps its preferred
    // width while the scroll area in CENTER takes the rest.
    getContentPane().add(FarLeftPanel, java.awt.BorderLayout.WEST);

    // As with jInternalFrame3, visibility must be turned on explicitly. Its horizontal gap prefers
    // 2453 pixels and its vertical gap 0. Because BorderLayout's preferred width is the larger of
    // the PAGE_START child and the WEST+CENTER+EAST row, this strip alone makes the packed frame
    // at least about 2453 pixels wide plus the internal frame's insets.
    jInternalFrame2.setVisible(true);

    javax.swing.GroupLayout jInternalFrame2Layout = new javax.swing.GroupLayout(jInternalFrame2.getContentPane());
    jInternalFrame2.getContentPane().setLayout(jInternalFrame2Layout);
    jInternalFrame2Layout.setHorizontalGroup(
      jInternalFrame2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 2453, Short.MAX_VALUE)
    );
    jInternalFrame2Layout.setVerticalGroup(
      jInternalFrame2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 0, Short.MAX_VALUE)
    );

    getContentPane().add(jInternalFrame2, java.awt.BorderLayout.PAGE_START);

    // MainPanel arranges four regions: instructions at PAGE_START, the tabbed left column at
    // LINE_START, the bottom logging/world strip at PAGE_END, and the plot tabs in CENTER, which
    // get whatever space the other three leave.
    MainPanel.setLayout(new java.awt.BorderLayout());

    // A horizontal BoxLayout with a single child; it sizes LeftMainPanel to the child's preferred
    // width and lets the child stretch up to its maximum size.
    LeftMainPanel.setLayout(new javax.swing.BoxLayout(LeftMainPanel, javax.swing.BoxLayout.LINE_AXIS));

    // The model holds 12 rows of five columns: a source name, three flags and a mode string. Rows
    // start with A set to true, B and C null, and Mode "Auto". The anonymous subclass overrides
    // the column class and editability lookups so that JTable chooses check-box rendering for the
    // Boolean columns and text for the String columns.
    AllTable.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {
        {"SRC1", true, null, null, "Auto"},
        {"SRC2", true, null, null, "Auto"},
        {"SRC3", true, null, null, "Auto"},
        {"SRC3", true, null, null, "Auto"},
        {"SRC4", true, null, null, "Auto"},
        {"SRC5", true, null, null, "Auto"},
        {"SRC6", true, null, null, "Auto"},
        {"SRC7", true, null, null, "Auto"},
        {"SRC8", true, null, null, "Auto"},
        {"SRC9", true, null, null, "Auto"},
        {"SRC10", true, null, null, "Auto"},
        {"SRC11", true, null, null, "Auto"}
      },
      new String [] {
        "Source", "A", "B", "C", "Mode"
      }
    ) {
      // Both arrays are indexed only by column, and both have exactly five entries to match the
      // five headers. Adding a column without extending both arrays makes getColumnClass or
      // isCellEditable throw ArrayIndexOutOfBoundsException for the new index.
      Class[] types = new Class [] {
        java.lang.String.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.String.class
      };
      boolean[] canEdit = new boolean [] {
        false, false, true, false, true
      };

      // JTable calls this to pick a renderer and editor per column. For example, index 1 returns
      // Boolean.class, so column A draws as check boxes rather than the text "true".
      public Class getColumnClass(int columnIndex) {
        return types [columnIndex];
      }

      // The row index is ignored, so editability is uniform down each column. Only indexes 2 (B)
      // and 4 (Mode) return true. For example, isCellEditable(0, 1) reads canEdit[1] = false, so
      // the A flag of the first row cannot be toggled from the table, while isCellEditable(0, 2)
      // reads canEdit[2] = true.
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return canEdit [columnIndex];
      }
    });
    // Placing the table in a scroll pane's viewport is what makes JTable show its column header
    // and scroll its 12 rows when the 130-pixel area is too short.
    jScrollPane1.setViewportView(AllTable);

    // JDesktopPane is a JLayeredPane. The layer is set before GroupLayout adds the scroll pane to
    // the desktop pane, so the component lands on the default layer when it is added.
    AllDesktopPane.setLayer(jScrollPane1, javax.swing.JLayeredPane.DEFAULT_LAYER);

    // Horizontally the scroll pane is pinned at a fixed 268 pixels against the trailing edge, and
    // a gap that can grow to Short.MAX_VALUE takes any extra width. Vertically it prefers 130
    // pixels but may grow without bound.
    javax.swing.GroupLayout AllDesktopPaneLayout = new javax.swing.GroupLayout(AllDesktopPane);
    AllDesktopPane.setLayout(AllDesktopPaneLayout);
    AllDesktopPaneLayout.setHorizontalGroup(
      AllDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, AllDesktopPaneLayout.createSequentialGroup()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 268, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
    );
    AllDesktopPaneLayout.setVerticalGroup(
      AllDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
    );

    // "ALL" is added first, so it becomes tab index 0 and is the tab JTabbedPane selects on
    // startup.
    InputSelector.addTab("ALL", AllDesktopPane);

    // The Selection tab holds nothing but gaps preferring 268 by 130, which matches the preferred
    // size of the ALL tab's contents; both tabs therefore ask the tabbed pane for the same space.
    javax.swing.GroupLayout SelectionDesktopPaneLayout = new javax.swing.GroupLayout(SelectionDesktopPane);
    SelectionDesktopPane.setLayout(SelectionDesktopPaneLayout);
    SelectionDesktopPaneLayout.setHorizontalGroup(
      SelectionDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 268, Short.MAX_VALUE)
    );
    SelectionDesktopPaneLayout.setVerticalGroup(
      SelectionDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 130, Short.MAX_VALUE)
    );

    InputSelector.addTab("Selection", SelectionDesktopPane);

    // A vertical BoxLayout stacks label and field pairs top to bottom in the order they are added:
    // Time, Frequency, Throttle. Changing the add order changes the visual order, and each label
    // sits directly above its field only because of that order.
    jDesktopPane1.setLayout(new javax.swing.BoxLayout(jDesktopPane1, javax.swing.BoxLayout.Y_AXIS));

    TimeLabel.setText("Time");
    jDesktopPane1.add(TimeLabel);
    jDesktopPane1.add(TimeTextField);

    FreqLabel.setText("Frequency");
    jDesktopPane1.add(FreqLabel);
    jDesktopPane1.add(FreqTextField);

    ThrottleLabel.setText("Throttle");
    jDesktopPane1.add(ThrottleLabel);
    jDesktopPane1.add(ThrottleTextField);

    // SignalInfo has two tabs, Main with the three fields and More, which is an empty panel whose
    // gaps prefer 268 by 96.
    SignalInfo.addTab("Main", jDesktopPane1);

    javax.swing.GroupLayout MoreSigInfoLayout = new javax.swing.GroupLayout(MoreSigInfo);
    MoreSigInfo.setLayout(MoreSigInfoLayout);
    MoreSigInfoLayout.setHorizontalGroup(
      MoreSigInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 268, Short.MAX_VALUE)
    );
    MoreSigInfoLayout.setVerticalGroup(
      MoreSigInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 96, Short.MAX_VALUE)
    );

    SignalInfo.addTab("More", MoreSigInfo);

    // PipeMonitors stacks its children vertically and holds only the single pane0 controls
    // component, shown under the "MidasCntrls" tab; the "Extra" tab is an empty pane preferring
    // 268 by 350.
    PipeMonitors.setLayout(new javax.swing.BoxLayout(PipeMonitors, javax.swing.BoxLayout.Y_AXIS));

    PipeMonitors.add(pane0);

    PipeStatus.addTab("MidasCntrls", PipeMonitors);

    javax.swing.GroupLayout ExtraTabLayout = new javax.swing.GroupLayout(ExtraTab);
    ExtraTab.setLayout(ExtraTabLayout);
    ExtraTabLayout.setHorizontalGroup(
      ExtraTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 268, Short.MAX_VALUE)
    );
    ExtraTabLayout.setVerticalGroup(
      ExtraTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 350, Short.MAX_VALUE)
    );

    PipeStatus.addTab("Extra", ExtraTab);

    // All three tabbed panes share one parallel horizontal group, so they take the same width.
    // Vertically, InputSelector is fixed at 156 pixels and SignalInfo is held at its preferred
    // height. PipeStatus has no size limits and takes all remaining height. The gap after
    // InputSelector is a small related gap, and the larger unrelated gap separates SignalInfo from
    // PipeStatus.
    javax.swing.GroupLayout LeftPanelWithTabbedPanesLayout = new javax.swing.GroupLayout(LeftPanelWithTabbedPanes);
    LeftPanelWithTabbedPanes.setLayout(LeftPanelWithTabbedPanesLayout);
    LeftPanelWithTabbedPanesLayout.setHorizontalGroup(
      LeftPanelWithTabbedPanesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(SignalInfo, javax.swing.GroupLayout.Alignment.TRAILING)
      .addComponent(PipeStatus)
      .addComponent(InputSelector, javax.swing.GroupLayout.Alignment.TRAILING)
    );
    LeftPanelWithTabbedPanesLayout.setVerticalGroup(
      LeftPanelWithTabbedPanesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(LeftPanelWithTabbedPanesLayout.createSequentialGroup()
        .addComponent(InputSelector, javax.swing.GroupLayout.PREFERRED_SIZE, 156, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(SignalInfo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(PipeStatus))
    );

    LeftMainPanel.add(LeftPanelWithTabbedPanes);

    MainPanel.add(LeftMainPanel, java.awt.BorderLayout.LINE_START);

    // The instruction text is read-only and holds six numbered steps separated by newline
    // characters. Step 1 excludes the first raster plot, and the first raster panel is the only
    // one whose R and W boxes both start checked; every other panel starts with only R checked.
    InstructionArea.setEditable(false);
    InstructionArea.setColumns(20);
    InstructionArea.setRows(5);
    InstructionArea.setText("1) Draw dragboxes (Shift LMB) in any of the raster plots except the first and make sure they render as they are being drawn\n2) MMB in plots to bring up plot menus\n3) Make sure plots are responsive\n4) Popout one of the flowing plots and bring up a MMB plot menu.  Make sure it renders correctly.\n5) Select 'LinePlots' tab\n6) Open a MMB menu on one of the line plots. Choose 'Scale'. Are you able to move the popup menu around to see the bottom and select 'submit'?");
    InstructionScrollPane.setViewportView(InstructionArea);

    javax.swing.GroupLayout InstructionPanelLayout = new javax.swing.GroupLayout(InstructionPanel);
    InstructionPanel.setLayout(InstructionPanelLayout);
    // The instruction scroll pane is fixed at 1487 pixels wide. It is followed by a trailing
    // container gap that prefers 798 and can grow, so widening the window adds empty space on the
    // right rather than widening the text.
    InstructionPanelLayout.setHorizontalGroup(
      InstructionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(InstructionPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(InstructionScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 1487, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(798, Short.MAX_VALUE))
    );
    // Vertically a leading gap that can grow pushes the 100-pixel-high scroll pane to the bottom
    // of InstructionPanel, with a standard container gap beneath it.
    InstructionPanelLayout.setVerticalGroup(
      InstructionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, InstructionPanelLayout.createSequentialGroup()
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(InstructionScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    MainPanel.add(InstructionPanel, java.awt.BorderLayout.PAGE_START);

    // The Data, LOG and Meta tabs follow one pattern: a 20-column, 5-row text area inside a scroll
    // pane inside a GroupLayout panel. The areas are left editable. Data and Meta wrap the scroll
    // pane in container gaps at about 348 by 193, while LOG fills its panel edge to edge at 372 by
    // 217.
    DataTextArea.setColumns(20);
    DataTextArea.setRows(5);
    DataScrollPanel.setViewportView(DataTextArea);

    javax.swing.GroupLayout DataPanelLayout = new javax.swing.GroupLayout(DataPanel);
    DataPanel.setLayout(DataPanelLayout);
    DataPanelLayout.setHorizontalGroup(
      DataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(DataPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(DataScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
        .addContainerGap())
    );
    DataPanelLayout.setVerticalGroup(
      DataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(DataPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(DataScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
        .addContainerGap())
    );

    LoggingTabbedPane.addTab("Data", DataPanel);

    LogTextArea.setColumns(20);
    LogTextArea.setRows(5);
    LogScrollPane.setViewportView(LogTextArea);

    javax.swing.GroupLayout LogPanelLayout = new javax.swing.GroupLayout(LogPanel);
    LogPanel.setLayout(LogPanelLayout);
    LogPanelLayout.setHorizontalGroup(
      LogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(LogScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
    );
    LogPanelLayout.setVerticalGroup(
      LogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(LogScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
    );

    LoggingTabbedPane.addTab("LOG", LogPanel);

    MetaTextArea.setColumns(20);
    MetaTextArea.setRows(5);
    MetaScrollPane.setViewportView(MetaTextArea);

    javax.swing.GroupLayout MetaPanelLayout = new javax.swing.GroupLayout(MetaPanel);
    MetaPanel.setLayout(MetaPanelLayout);
    MetaPanelLayout.setHorizontalGroup(
      MetaPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(MetaPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(MetaScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
        .addContainerGap())
    );
    MetaPanelLayout.setVerticalGroup(
      MetaPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, MetaPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(MetaScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
        .addContainerGap())
    );

    LoggingTabbedPane.addTab("Meta", MetaPanel);

    // EllipseButton and LabelsButton share the WorldFeatures group, so selecting one deselects the
    // other. Ellipse is marked selected after joining the group, so it starts as the group's
    // selection and Labels starts cleared.
    WorldFeatures.add(EllipseButton);
    EllipseButton.setSelected(true);
    EllipseButton.setText("Ellipse");

    WorldFeatures.add(LabelsButton);
    LabelsButton.setText("Labels");

    WorldDesktopPane.setLayer(WorldMidasDisplay, javax.swing.JLayeredPane.DEFAULT_LAYER);
    WorldDesktopPane.setLayer(WorldSlider, javax.swing.JLayeredPane.DEFAULT_LAYER);
    WorldDesktopPane.setLayer(EllipseButton, javax.swing.JLayeredPane.DEFAULT_LAYER);
    WorldDesktopPane.setLayer(LabelsButton, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout WorldDesktopPaneLayout = new javax.swing.GroupLayout(WorldDesktopPane);
    WorldDesktopPane.setLayout(WorldDesktopPaneLayout);
    // The world pane forms two horizontal rows. The first row holds the Ellipse button, fixed at
    // 71 pixels, followed after an unrelated gap by the slider, fixed at 268. The second row holds
    // the Labels button followed by WorldMidasDisplay, which prefers 316 pixels and may widen.
    WorldDesktopPaneLayout.setHorizontalGroup(
      WorldDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(WorldDesktopPaneLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(WorldDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(WorldDesktopPaneLayout.createSequentialGroup()
            .addComponent(LabelsButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(WorldMidasDisplay, javax.swing.GroupLayout.DEFAULT_SIZE, 316, Short.MAX_VALUE))
          .addGroup(WorldDesktopPaneLayout.createSequentialGroup()
            .addComponent(EllipseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(WorldSlider, javax.swing.GroupLayout.PREFERRED_SIZE, 268, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(0, 0, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Vertically a growable top gap pushes content down. The slider has a fixed 29-pixel gap under
    // it, and the Ellipse button sits beside it. Below them the display is fixed at 144 pixels
    // with the Labels button beside it, and a fixed 20-pixel gap is left at the bottom.
    WorldDesktopPaneLayout.setVerticalGroup(
      WorldDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, WorldDesktopPaneLayout.createSequentialGroup()
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(WorldDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, WorldDesktopPaneLayout.createSequentialGroup()
            .addComponent(WorldSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(29, 29, 29))
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, WorldDesktopPaneLayout.createSequentialGroup()
            .addComponent(EllipseButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)))
        .addGroup(WorldDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(WorldMidasDisplay, javax.swing.GroupLayout.PREFERRED_SIZE, 144, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(LabelsButton))
        .addGap(20, 20, 20))
    );

    // Across the bottom strip there are fixed gaps of 74 and 86 pixels around the logging tabs,
    // which are fixed at 377 pixels. The world pane therefore starts 74 + 377 + 86 = 537 pixels
    // from the left edge, and a trailing gap preferring 1362 absorbs extra width.
    javax.swing.GroupLayout BottomPanelLayout = new javax.swing.GroupLayout(BottomPanel);
    BottomPanel.setLayout(BottomPanelLayout);
    BottomPanelLayout.setHorizontalGroup(
      BottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(BottomPanelLayout.createSequentialGroup()
        .addGap(74, 74, 74)
        .addComponent(LoggingTabbedPane, javax.swing.GroupLayout.PREFERRED_SIZE, 377, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(86, 86, 86)
        .addComponent(WorldDesktopPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(1362, Short.MAX_VALUE))
    );
    // Both bottom children sit in a trailing-aligned parallel group, so they share bottom edges,
    // and the taller of the two sets the strip's height.
    BottomPanelLayout.setVerticalGroup(
      BottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, BottomPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(BottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(LoggingTabbedPane)
          .addComponent(WorldDesktopPane))
        .addContainerGap())
    );

    MainPanel.add(BottomPanel, java.awt.BorderLayout.PAGE_END);

    PlotPanels.setLayout(new java.awt.BorderLayout());

    RasterPlotsPanel.setLayout(new java.awt.BorderLayout());

    // FlowLayout places the horizontal scroll bar and then the seven radio buttons left to right,
    // centered, and wraps them onto new lines when the strip is narrower than their total width.
    // The radio buttons are not added to any ButtonGroup, so all seven start selected and stay
    // independent of each other.
    RasterPlotsControlDesktopPane.setLayout(new java.awt.FlowLayout());

    RasterScrollBar.setOrientation(javax.swing.JScrollBar.HORIZONTAL);
    RasterPlotsControlDesktopPane.add(RasterScrollBar);

    RasterRB1.setSelected(true);
    RasterRB1.setText("RasterRB1");
    RasterPlotsControlDesktopPane.add(RasterRB1);

    RasterRB2.setSelected(true);
    RasterRB2.setText("RasterRB2");
    RasterPlotsControlDesktopPane.add(RasterRB2);

    RasterRB3.setSelected(true);
    RasterRB3.setText("RasterRB3");
    RasterPlotsControlDesktopPane.add(RasterRB3);

    RasterRB4.setSelected(true);
    RasterRB4.setText("RasterRB4");
    RasterPlotsControlDesktopPane.add(RasterRB4);

    RasterRB5.setSelected(true);
    RasterRB5.setText("RatserRB5");
    RasterPlotsControlDesktopPane.add(RasterRB5);

    RasterRB6.setSelected(true);
    RasterRB6.setText("RasterRB6");
    RasterPlotsControlDesktopPane.add(RasterRB6);

    RasterRB7.setSelected(true);
    RasterRB7.setText("RasterRB7");
    RasterPlotsControlDesktopPane.add(RasterRB7);

    javax.swing.GroupLayout RasterPlotsControlPanelLayout = new javax.swing.GroupLayout(RasterPlotsControlPanel);
    RasterPlotsControlPanel.setLayout(RasterPlotsControlPanelLayout);
    // The control strip prefers 2016 pixels of width and can grow in both directions horizontally,
    // but its height is fixed at 35 pixels. A trailing vertical gap takes up any extra height
    // instead of the strip.
    RasterPlotsControlPanelLayout.setHorizontalGroup(
      RasterPlotsControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(RasterPlotsControlDesktopPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 2016, Short.MAX_VALUE)
    );
    RasterPlotsControlPanelLayout.setVerticalGroup(
      RasterPlotsControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterPlotsControlPanelLayout.createSequentialGroup()
        .addComponent(RasterPlotsControlDesktopPane, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
    );

    // The control strip goes at PAGE_START of the raster tab, so it keeps its preferred height and
    // the desktop pane of raster panels fills the CENTER below it.
    RasterPlotsPanel.add(RasterPlotsControlPanel, java.awt.BorderLayout.PAGE_START);

    // jCheckBox17 is the W box of raster panel 6. Each click toggles it and fires an action event,
    // which this listener forwards to jCheckBox17ActionPerformed with the event unchanged.
    jCheckBox17.setText("W");
    jCheckBox17.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jCheckBox17ActionPerformed(evt);
      }
    });

    // Each raster panel, this one included, uses the same scheme: an R box and a W box share a
    // baseline-aligned row at the top, and a display fills the panel's width below them. Panel 6
    // fixes its display at 511 pixels high, and the growable gap between the row and the display
    // takes any extra height.
    jCheckBox6.setSelected(true);
    jCheckBox6.setText("R");

    RasterDesktopPane6.setLayer(RasterDisplay6, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane6.setLayer(jCheckBox17, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane6.setLayer(jCheckBox6, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane6Layout = new javax.swing.GroupLayout(RasterDesktopPane6);
    RasterDesktopPane6.setLayout(RasterDesktopPane6Layout);
    RasterDesktopPane6Layout.setHorizontalGroup(
      RasterDesktopPane6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane6Layout.createSequentialGroup()
        .addGap(39, 39, 39)
        .addComponent(jCheckBox6)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(jCheckBox17)
        .addContainerGap(29, Short.MAX_VALUE))
      .addComponent(RasterDisplay6, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane6Layout.setVerticalGroup(
      RasterDesktopPane6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane6Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jCheckBox6)
          .addComponent(jCheckBox17))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay6, javax.swing.GroupLayout.PREFERRED_SIZE, 511, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    // Panel 4 follows the same scheme. Its R box is jCheckBox4 and its W box is jCheckBox15, and
    // its display is fixed at 517 pixels high. Neither of its boxes has a listener.
    jCheckBox4.setSelected(true);
    jCheckBox4.setText("R");

    jCheckBox15.setText("W");

    RasterDesktopPane4.setLayer(RasterDisplay4, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane4.setLayer(jCheckBox4, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane4.setLayer(jCheckBox15, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane4Layout = new javax.swing.GroupLayout(RasterDesktopPane4);
    RasterDesktopPane4.setLayout(RasterDesktopPane4Layout);
    RasterDesktopPane4Layout.setHorizontalGroup(
      RasterDesktopPane4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(RasterDisplay4, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(RasterDesktopPane4Layout.createSequentialGroup()
        .addGap(26, 26, 26)
        .addComponent(jCheckBox4)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jCheckBox15)
        .addContainerGap(46, Short.MAX_VALUE))
    );
    RasterDesktopPane4Layout.setVerticalGroup(
      RasterDesktopPane4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane4Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jCheckBox4)
          .addComponent(jCheckBox15))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay4, javax.swing.GroupLayout.PREFERRED_SIZE, 517, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    // Panel 2 pairs jCheckBox2 (R) with jCheckBox13 (W), and its display is fixed at 522 pixels
    // high.
    jCheckBox2.setSelected(true);
    jCheckBox2.setText("R");

    jCheckBox13.setText("W");

    RasterDesktopPane2.setLayer(RasterDisplay2, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane2.setLayer(jCheckBox2, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane2.setLayer(jCheckBox13, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane2Layout = new javax.swing.GroupLayout(RasterDesktopPane2);
    RasterDesktopPane2.setLayout(RasterDesktopPane2Layout);
    RasterDesktopPane2Layout.setHorizontalGroup(
      RasterDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane2Layout.createSequentialGroup()
        .addGap(22, 22, 22)
        .addComponent(jCheckBox2)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(jCheckBox13)
        .addContainerGap(53, Short.MAX_VALUE))
      .addComponent(RasterDisplay2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane2Layout.setVerticalGroup(
      RasterDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane2Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jCheckBox2)
          .addComponent(jCheckBox13))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay2, javax.swing.GroupLayout.PREFERRED_SIZE, 522, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    // Panel 1 differs from the others: both boxes start checked, the row is right-aligned with a
    // fixed 42-pixel trailing gap, and a fixed 36-pixel gap separates the row from the display.
    // Its display has no fixed height and stretches to fill whatever height the panel is given.
    RasterCheckR1.setSelected(true);
    RasterCheckR1.setText("R");

    RasterCheckW1.setSelected(true);
    RasterCheckW1.setText("W");

    RasterDesktopPane1.setLayer(RasterDisplay1, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane1.setLayer(RasterCheckR1, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane1.setLayer(RasterCheckW1, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane1Layout = new javax.swing.GroupLayout(RasterDesktopPane1);
    RasterDesktopPane1.setLayout(RasterDesktopPane1Layout);
    RasterDesktopPane1Layout.setHorizontalGroup(
      RasterDesktopPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, RasterDesktopPane1Layout.createSequentialGroup()
        .addContainerGap(36, Short.MAX_VALUE)
        .addComponent(RasterCheckR1)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW1)
        .addGap(42, 42, 42))
      .addComponent(RasterDisplay1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane1Layout.setVerticalGroup(
      RasterDesktopPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane1Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR1)
          .addComponent(RasterCheckW1))
        .addGap(36, 36, 36)
        .addComponent(RasterDisplay1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );

    RasterCheckW3.setText("W");

    RasterCheckR3.setSelected(true);
    RasterCheckR3.setText("R");

    RasterDesktopPane3.setLayer(RasterDisplay3, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane3.setLayer(RasterCheckW3, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane3.setLayer(RasterCheckR3, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane3Layout = new javax.swing.GroupLayout(RasterDesktopPane3);
    RasterDesktopPane3.setLayout(RasterDesktopPane3Layout);
    // Panel 3 right-aligns its row with a fixed 44-pixel trailing gap, and a leading gap of up to
    // 26 pixels can shrink to zero when space is short. Its display is fixed at 517 pixels high.
    RasterDesktopPane3Layout.setHorizontalGroup(
      RasterDesktopPane3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, RasterDesktopPane3Layout.createSequentialGroup()
        .addGap(0, 26, Short.MAX_VALUE)
        .addComponent(RasterCheckR3)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW3)
        .addGap(44, 44, 44))
      .addComponent(RasterDisplay3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane3Layout.setVerticalGroup(
      RasterDesktopPane3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane3Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckW3)
          .addComponent(RasterCheckR3))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay3, javax.swing.GroupLayout.PREFERRED_SIZE, 517, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    RasterCheckR5.setSelected(true);
    RasterCheckR5.setText("R");

    RasterCheckW5.setText("W");

    RasterDesktopPane5.setLayer(RasterDisplay5, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane5.setLayer(RasterCheckR5, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane5.setLayer(RasterCheckW5, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane5Layout = new javax.swing.GroupLayout(RasterDesktopPane5);
    RasterDesktopPane5.setLayout(RasterDesktopPane5Layout);
    // Panel 5 left-aligns its row after a fixed 30-pixel indent, and its display is fixed at 515
    // pixels high.
    RasterDesktopPane5Layout.setHorizontalGroup(
      RasterDesktopPane5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane5Layout.createSequentialGroup()
        .addGap(30, 30, 30)
        .addComponent(RasterCheckR5)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW5)
        .addContainerGap(60, Short.MAX_VALUE))
      .addComponent(RasterDisplay5, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane5Layout.setVerticalGroup(
      RasterDesktopPane5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane5Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR5)
          .addComponent(RasterCheckW5))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay5, javax.swing.GroupLayout.PREFERRED_SIZE, 515, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    RasterCheckR7.setSelected(true);
    RasterCheckR7.setText("R");

    RasterCheckW7.setText("W");

    RasterDesktopPane7.setLayer(RasterDisplay7, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane7.setLayer(RasterCheckR7, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane7.setLayer(RasterCheckW7, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane7Layout = new javax.swing.GroupLayout(RasterDesktopPane7);
    RasterDesktopPane7.setLayout(RasterDesktopPane7Layout);
    // Panel 7 is the only panel whose display has a fixed width, 136 pixels, with a growable gap
    // after it. Its display is not stretched to the panel's width, and any extra width goes to
    // that gap.
    RasterDesktopPane7Layout.setHorizontalGroup(
      RasterDesktopPane7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane7Layout.createSequentialGroup()
        .addComponent(RasterDisplay7, javax.swing.GroupLayout.PREFERRED_SIZE, 136, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
      .addGroup(RasterDesktopPane7Layout.createSequentialGroup()
        .addGap(26, 26, 26)
        .addComponent(RasterCheckR7)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW7)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    RasterDesktopPane7Layout.setVerticalGroup(
      RasterDesktopPane7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane7Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR7)
          .addComponent(RasterCheckW7))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay7, javax.swing.GroupLayout.PREFERRED_SIZE, 509, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    RasterCheckR8.setSelected(true);
    RasterCheckR8.setText("R");

    RasterCheckW8.setText("W");

    RasterDesktopPane8.setLayer(RasterDisplay8, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane8.setLayer(RasterCheckR8, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane8.setLayer(RasterCheckW8, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane8Layout = new javax.swing.GroupLayout(RasterDesktopPane8);
    RasterDesktopPane8.setLayout(RasterDesktopPane8Layout);
    // Like panel 1, panel 8 separates the row from the display with a fixed gap, here 45 pixels,
    // and leaves the display's height unconstrained so that it fills the panel.
    RasterDesktopPane8Layout.setHorizontalGroup(
      RasterDesktopPane8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane8Layout.createSequentialGroup()
        .addGap(26, 26, 26)
        .addComponent(RasterCheckR8)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW8)
        .addContainerGap(53, Short.MAX_VALUE))
      .addComponent(RasterDisplay8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    RasterDesktopPane8Layout.setVerticalGroup(
      RasterDesktopPane8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane8Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR8)
          .addComponent(RasterCheckW8))
        .addGap(45, 45, 45)
        .addComponent(RasterDisplay8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );

    RasterCheckR9.setSelected(true);
    RasterCheckR9.setText("R");

    RasterCheckW9.setText("W");

    RasterDesktopPane9.setLayer(RasterDisplay9, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane9.setLayer(RasterCheckR9, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane9.setLayer(RasterCheckW9, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane9Layout = new javax.swing.GroupLayout(RasterDesktopPane9);
    RasterDesktopPane9.setLayout(RasterDesktopPane9Layout);
    // Panel 9 separates its R and W boxes with the wider unrelated gap and ends the row with a
    // trailing gap preferring 69 pixels. Its display is fixed at 517 pixels high.
    RasterDesktopPane9Layout.setHorizontalGroup(
      RasterDesktopPane9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(RasterDisplay9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(RasterDesktopPane9Layout.createSequentialGroup()
        .addGap(24, 24, 24)
        .addComponent(RasterCheckR9)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(RasterCheckW9)
        .addContainerGap(69, Short.MAX_VALUE))
    );
    RasterDesktopPane9Layout.setVerticalGroup(
      RasterDesktopPane9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane9Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR9)
          .addComponent(RasterCheckW9))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(RasterDisplay9, javax.swing.GroupLayout.PREFERRED_SIZE, 517, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    RasterCheckR10.setSelected(true);
    RasterCheckR10.setText("R");

    RasterCheckW10.setText("W");

    RasterDesktopPane10.setLayer(RasterDisplay10, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane10.setLayer(RasterCheckR10, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane10.setLayer(RasterCheckW10, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane10Layout = new javax.swing.GroupLayout(RasterDesktopPane10);
    RasterDesktopPane10.setLayout(RasterDesktopPane10Layout);
    // Panel 10's display prefers 147 pixels of width and grows with the panel. Its R box is held
    // at a fixed 35-pixel height in the baseline row, which makes this row taller than a default
    // check box row.
    RasterDesktopPane10Layout.setHorizontalGroup(
      RasterDesktopPane10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(RasterDisplay10, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
      .addGroup(RasterDesktopPane10Layout.createSequentialGroup()
        .addGap(32, 32, 32)
        .addComponent(RasterCheckR10)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW10)
        .addGap(0, 0, Short.MAX_VALUE))
    );
    RasterDesktopPane10Layout.setVerticalGroup(
      RasterDesktopPane10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane10Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR10, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(RasterCheckW10))
        .addGap(36, 36, 36)
        .addComponent(RasterDisplay10, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );

    RasterCheckR11.setSelected(true);
    RasterCheckR11.setText("R");

    RasterCheckW11.setText("W");

    RasterDesktopPane11.setLayer(RasterDisplay11, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane11.setLayer(RasterCheckR11, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDesktopPane11.setLayer(RasterCheckW11, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDesktopPane11Layout = new javax.swing.GroupLayout(RasterDesktopPane11);
    RasterDesktopPane11.setLayout(RasterDesktopPane11Layout);
    // Panel 11 leaves a container gap to the right of its display. Vertically its content is
    // trailing-aligned, with a related gap preferring 34 pixels above the display, which is fixed
    // at 509 pixels high. Unlike the other panels, there is no gap below the display.
    RasterDesktopPane11Layout.setHorizontalGroup(
      RasterDesktopPane11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDesktopPane11Layout.createSequentialGroup()
        .addGap(33, 33, 33)
        .addComponent(RasterCheckR11)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterCheckW11)
        .addContainerGap(48, Short.MAX_VALUE))
      .addGroup(RasterDesktopPane11Layout.createSequentialGroup()
        .addComponent(RasterDisplay11, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );
    RasterDesktopPane11Layout.setVerticalGroup(
      RasterDesktopPane11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, RasterDesktopPane11Layout.createSequentialGroup()
        .addGroup(RasterDesktopPane11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(RasterCheckR11)
          .addComponent(RasterCheckW11))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 34, Short.MAX_VALUE)
        .addComponent(RasterDisplay11, javax.swing.GroupLayout.PREFERRED_SIZE, 509, javax.swing.GroupLayout.PREFERRED_SIZE))
    );

    // The layers are assigned in a mixed order, but this does not affect placement, because
    // position comes only from the group order below. That order runs left to right from panel 1
    // to panel 11.
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane6, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane4, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane2, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane1, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane3, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane5, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane7, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane8, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane9, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane10, javax.swing.JLayeredPane.DEFAULT_LAYER);
    RasterDisplaysDesktopPane.setLayer(RasterDesktopPane11, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout RasterDisplaysDesktopPaneLayout = new javax.swing.GroupLayout(RasterDisplaysDesktopPane);
    RasterDisplaysDesktopPane.setLayout(RasterDisplaysDesktopPaneLayout);
    // The eleven panels are laid out in one horizontal row at their preferred widths, so none of
    // them stretch. The gaps between them are related, unrelated, or a fixed 18 pixels, and a
    // trailing container gap preferring 193 takes up any extra width.
    RasterDisplaysDesktopPaneLayout.setHorizontalGroup(
      RasterDisplaysDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDisplaysDesktopPaneLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(RasterDesktopPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterDesktopPane2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(RasterDesktopPane3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterDesktopPane4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterDesktopPane5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterDesktopPane6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(RasterDesktopPane7, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addComponent(RasterDesktopPane8, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(RasterDesktopPane9, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addComponent(RasterDesktopPane10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addComponent(RasterDesktopPane11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(193, Short.MAX_VALUE))
    );
    // All panels share one vertical parallel group. Panels 1 and 2 align to the top and most of
    // the rest to the bottom. Panel 11 sits in its own sequence with a container gap above it and
    // a gap of up to 18 pixels below it. The tallest panel sets the row's height.
    RasterDisplaysDesktopPaneLayout.setVerticalGroup(
      RasterDisplaysDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(RasterDisplaysDesktopPaneLayout.createSequentialGroup()
        .addGroup(RasterDisplaysDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(RasterDesktopPane4, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane5, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane3, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane6, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane7, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane1)
          .addComponent(RasterDesktopPane2)
          .addComponent(RasterDesktopPane8, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane9, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(RasterDesktopPane10, javax.swing.GroupLayout.Alignment.TRAILING)
          .addGroup(RasterDisplaysDesktopPaneLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(RasterDesktopPane11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(0, 18, Short.MAX_VALUE)))
        .addContainerGap())
    );

    RasterPlotsPanel.add(RasterDisplaysDesktopPane, java.awt.BorderLayout.CENTER);

    // RasterPlots is added before LinePlots, so it is the tab shown at startup; the tester reaches
    // the line plots by selecting the second tab, as step 5 of the instructions asks.
    PlotsTabbedPane.addTab("RasterPlots", RasterPlotsPanel);

    // The eleven line plots are set out as a grid of four columns (1-3, 4-6, 7-9, 10-11) and three
    // rows (1, 4, 7, 10 / 2, 5, 8, 11 / 3, 6, 9). Column 4 has no third-row plot, which leaves
    // that cell empty.
    jDesktopPane2.setLayer(LinePlot1, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot2, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot3, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot4, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot5, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot6, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot7, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot8, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot9, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot10, javax.swing.JLayeredPane.DEFAULT_LAYER);
    jDesktopPane2.setLayer(LinePlot11, javax.swing.JLayeredPane.DEFAULT_LAYER);

    javax.swing.GroupLayout jDesktopPane2Layout = new javax.swing.GroupLayout(jDesktopPane2);
    jDesktopPane2.setLayout(jDesktopPane2Layout);
    // Each column is a non-resizable parallel group. The plots in it that allow growth are
    // stretched to the column's width, which is set by the largest preferred width; one plot per
    // column states a preference of 417, 447, 458 or 434. With the fixed gaps, the row's preferred
    // width is at least 25+417+62+447+49+458+35+434+22 = 1949 pixels.
    jDesktopPane2Layout.setHorizontalGroup(
      jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jDesktopPane2Layout.createSequentialGroup()
        .addGap(25, 25, 25)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot3, javax.swing.GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
          .addComponent(LinePlot2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGap(62, 62, 62)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot4, javax.swing.GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
          .addComponent(LinePlot5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGap(49, 49, 49)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot7, javax.swing.GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
          .addComponent(LinePlot8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGap(35, 35, 35)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot10, javax.swing.GroupLayout.DEFAULT_SIZE, 434, Short.MAX_VALUE)
          .addComponent(LinePlot11, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap(22, Short.MAX_VALUE))
    );
    // The rows follow the same rule. Plots 10, 11 and 3 state preferred heights of 129, 136 and
    // 142. With the fixed gaps, the grid's preferred height is at least 56+129+38+136+18+142+127 =
    // 646 pixels.
    jDesktopPane2Layout.setVerticalGroup(
      jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jDesktopPane2Layout.createSequentialGroup()
        .addGap(56, 56, 56)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot10, javax.swing.GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
          .addComponent(LinePlot7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGap(38, 38, 38)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot11, javax.swing.GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
          .addComponent(LinePlot8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGap(18, 18, 18)
        .addGroup(jDesktopPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(LinePlot3, javax.swing.GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
          .addComponent(LinePlot6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(LinePlot9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap(127, Short.MAX_VALUE))
    );

    javax.swing.GroupLayout LinePlotsPanelLayout = new javax.swing.GroupLayout(LinePlotsPanel);
    LinePlotsPanel.setLayout(LinePlotsPanelLayout);
    // The line-plot desktop pane is framed by fixed gaps of 20 pixels on the left and 47 on the
    // right. Vertically it fills LinePlotsPanel with no gap.
    LinePlotsPanelLayout.setHorizontalGroup(
      LinePlotsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(LinePlotsPanelLayout.createSequentialGroup()
        .addGap(20, 20, 20)
        .addComponent(jDesktopPane2)
        .addGap(47, 47, 47))
    );
    LinePlotsPanelLayout.setVerticalGroup(
      LinePlotsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jDesktopPane2)
    );

    PlotsTabbedPane.addTab("LinePlots", LinePlotsPanel);

    // The tabbed plots sit at LINE_START of PlotPanels, so they keep their preferred width and are
    // not stretched. The CENTER region of PlotPanels has no child.
    PlotPanels.add(PlotsTabbedPane, java.awt.BorderLayout.LINE_START);

    MainPanel.add(PlotPanels, java.awt.BorderLayout.CENTER);

    // MainPanel is held at exactly its preferred size at the top-left of OuterMainPanel, and
    // growable gaps absorb any extra space to the right and below. When the window is smaller than
    // MainPanel's preferred size, the main area does not shrink, and jScrollPane2 shows scroll
    // bars instead.
    javax.swing.GroupLayout OuterMainPanelLayout = new javax.swing.GroupLayout(OuterMainPanel);
    OuterMainPanel.setLayout(OuterMainPanelLayout);
    OuterMainPanelLayout.setHorizontalGroup(
      OuterMainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(OuterMainPanelLayout.createSequentialGroup()
        .addComponent(MainPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
    );
    OuterMainPanelLayout.setVerticalGroup(
      OuterMainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(OuterMainPanelLayout.createSequentialGroup()
        .addComponent(MainPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
    );

    jScrollPane2.setViewportView(OuterMainPanel);

    getContentPane().add(jScrollPane2, java.awt.BorderLayout.CENTER);

    // pack must come after all the containers above are assembled, because it sizes the frame from
    // their combined preferred sizes, for example the width of at least about 2453 pixels set by
    // the top strip. fitFrameToScreen is called afterwards, so it receives the frame with that
    // packed size already applied.
    pack();
    nxm.sys.libg.GraphicsUtil.fitFrameToScreen(this);
  }// </editor-fold>//GEN-END:initComponents

        /**
         * This handler is reached only through the listener attached to jCheckBox17, panel 6's W
         * box. By the time it runs, the check box's selected state has already been toggled by the
         * click.
         */
        private void jCheckBox17ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox17ActionPerformed
        }//GEN-LAST:event_jCheckBox17ActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JDesktopPane AllDesktopPane;
  /**
   * The source table, backed by the anonymous DefaultTableModel whose column types and editability
   * are fixed per column.
   */
  private javax.swing.JTable AllTable;
  private javax.swing.JPanel BottomPanel;
  private javax.swing.JPanel DataPanel;
  private javax.swing.JScrollPane DataScrollPanel;
  private javax.swing.JTextArea DataTextArea;
  private javax.swing.JRadioButton EllipseButton;
  private javax.swing.JLabel ExitLabel;
  private javax.swing.JPanel ExitPanel;
  private javax.swing.JDesktopPane ExtraTab;
  private javax.swing.JPanel FarLeftPanel;
  private javax.swing.JLabel FreqLabel;
  private javax.swing.JTextField FreqTextField;
  private javax.swing.JTabbedPane InputSelector;
  private javax.swing.JTextArea InstructionArea;
  private javax.swing.JPanel InstructionPanel;
  private javax.swing.JScrollPane InstructionScrollPane;
  private javax.swing.JRadioButton LabelsButton;
  private javax.swing.JPanel LeftMainPanel;
  private javax.swing.JPanel LeftPanelWithTabbedPanes;
  private nxm.sys.libg.MidasDisplay LinePlot1;
  private nxm.sys.libg.MidasDisplay LinePlot10;
  private nxm.sys.libg.MidasDisplay LinePlot11;
  private nxm.sys.libg.MidasDisplay LinePlot2;
  private nxm.sys.libg.MidasDisplay LinePlot3;
  private nxm.sys.libg.MidasDisplay LinePlot4;
  private nxm.sys.libg.MidasDisplay LinePlot5;
  private nxm.sys.libg.MidasDisplay LinePlot6;
  private nxm.sys.libg.MidasDisplay LinePlot7;
  private nxm.sys.libg.MidasDisplay LinePlot8;
  private nxm.sys.libg.MidasDisplay LinePlot9;
  private javax.swing.JPanel LinePlotsPanel;
  private javax.swing.JPanel LogPanel;
  private javax.swing.JScrollPane LogScrollPane;
  private javax.swing.JTextArea LogTextArea;
  private javax.swing.JTabbedPane LoggingTabbedPane;
  private javax.swing.JPanel MainPanel;
  private javax.swing.JPanel MetaPanel;
  private javax.swing.JScrollPane MetaScrollPane;
  private javax.swing.JTextArea MetaTextArea;
  private javax.swing.JPanel MoreSigInfo;
  private javax.swing.JPanel OuterMainPanel;
  private javax.swing.JPanel PassFailPanel;
  private javax.swing.JDesktopPane PipeMonitors;
  private javax.swing.JTabbedPane PipeStatus;
  private javax.swing.JPanel PlotPanels;
  private javax.swing.JTabbedPane PlotsTabbedPane;
  /**
   * The R and W boxes of panels 1, 3, 5 and 7 to 11 have Raster-style names, while panels 2, 4 and
   * 6 use the jCheckBox fields declared further down.
   */
  private javax.swing.JCheckBox RasterCheckR1;
  private javax.swing.JCheckBox RasterCheckR10;
  private javax.swing.JCheckBox RasterCheckR11;
  private javax.swing.JCheckBox RasterCheckR3;
  private javax.swing.JCheckBox RasterCheckR5;
  private javax.swing.JCheckBox RasterCheckR7;
  private javax.swing.JCheckBox RasterCheckR8;
  private javax.swing.JCheckBox RasterCheckR9;
  private javax.swing.JCheckBox RasterCheckW1;
  private javax.swing.JCheckBox RasterCheckW10;
  private javax.swing.JCheckBox RasterCheckW11;
  private javax.swing.JCheckBox RasterCheckW3;
  private javax.swing.JCheckBox RasterCheckW5;
  private javax.swing.JCheckBox RasterCheckW7;
  private javax.swing.JCheckBox RasterCheckW8;
  private javax.swing.JCheckBox RasterCheckW9;
  private javax.swing.JDesktopPane RasterDesktopPane1;
  private javax.swing.JDesktopPane RasterDesktopPane10;
  private javax.swing.JDesktopPane RasterDesktopPane11;
  private javax.swing.JDesktopPane RasterDesktopPane2;
  private javax.swing.JDesktopPane RasterDesktopPane3;
  private javax.swing.JDesktopPane RasterDesktopPane4;
  private javax.swing.JDesktopPane RasterDesktopPane5;
  private javax.swing.JDesktopPane RasterDesktopPane6;
  private javax.swing.JDesktopPane RasterDesktopPane7;
  private javax.swing.JDesktopPane RasterDesktopPane8;
  private javax.swing.JDesktopPane RasterDesktopPane9;
  private nxm.sys.libg.MidasDisplay RasterDisplay1;
  private nxm.sys.libg.MidasDisplay RasterDisplay10;
  private nxm.sys.libg.MidasDisplay RasterDisplay11;
  private nxm.sys.libg.MidasDisplay RasterDisplay2;
  private nxm.sys.libg.MidasDisplay RasterDisplay3;
  private nxm.sys.libg.MidasDisplay RasterDisplay4;
  private nxm.sys.libg.MidasDisplay RasterDisplay5;
  private nxm.sys.libg.MidasDisplay RasterDisplay6;
  private nxm.sys.libg.MidasDisplay RasterDisplay7;
  private nxm.sys.libg.MidasDisplay RasterDisplay8;
  private nxm.sys.libg.MidasDisplay RasterDisplay9;
  /**
   * The container holding the eleven raster panels in one row; its GroupLayout, not the layer
   * calls, sets their left-to-right order.
   */
  private javax.swing.JDesktopPane RasterDisplaysDesktopPane;
  private javax.swing.JDesktopPane RasterPlotsControlDesktopPane;
  private javax.swing.JPanel RasterPlotsControlPanel;
  private javax.swing.JPanel RasterPlotsPanel;
  private javax.swing.JRadioButton RasterRB1;
  private javax.swing.JRadioButton RasterRB2;
  private javax.swing.JRadioButton RasterRB3;
  private javax.swing.JRadioButton RasterRB4;
  private javax.swing.JRadioButton RasterRB5;
  private javax.swing.JRadioButton RasterRB6;
  private javax.swing.JRadioButton RasterRB7;
  private javax.swing.JScrollBar RasterScrollBar;
  private javax.swing.JDesktopPane SelectionDesktopPane;
  private javax.swing.JTabbedPane SignalInfo;
  private javax.swing.JLabel ThrottleLabel;
  private javax.swing.JTextField ThrottleTextField;
  private javax.swing.JLabel TimeLabel;
  private javax.swing.JTextField TimeTextField;
  private javax.swing.JDesktopPane WorldDesktopPane;
  /**
   * This group links only the Ellipse and Labels radio buttons.
   */
  private javax.swing.ButtonGroup WorldFeatures;
  private nxm.sys.libg.MidasDisplay WorldMidasDisplay;
  private javax.swing.JSlider WorldSlider;
  /**
   * The FAIL button, placed under PASS in a two-row grid and joined with it in the group main.
   */
  private javax.swing.JButton fail;
  /**
   * Panel mapping for the unprefixed boxes: jCheckBox13 is panel 2's W, jCheckBox15 is panel 4's
   * W, jCheckBox17 is panel 6's W, and jCheckBox2, jCheckBox4 and jCheckBox6 are the R boxes of
   * panels 2, 4 and 6.
   */
  private javax.swing.JCheckBox jCheckBox13;
  private javax.swing.JCheckBox jCheckBox15;
  private javax.swing.JCheckBox jCheckBox17;
  private javax.swing.JCheckBox jCheckBox2;
  private javax.swing.JCheckBox jCheckBox4;
  private javax.swing.JCheckBox jCheckBox6;
  private javax.swing.JDesktopPane jDesktopPane1;
  /**
   * The desktop pane arranging the eleven line plots in a four-column, three-row grid.
   */
  private javax.swing.JDesktopPane jDesktopPane2;
  /**
   * The full-width strip at the top of the frame; its 2453-pixel preferred width drives the packed
   * width of the window.
   */
  private javax.swing.JInternalFrame jInternalFrame2;
  private javax.swing.JInternalFrame jInternalFrame3;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  /**
   * The group holding PASS and FAIL, which allows at most one of the two to be selected at a time.
   */
  private javax.swing.ButtonGroup main;
  /**
   * The single controls component stacked inside PipeMonitors under the "MidasCntrls" tab.
   */
  private nxm.sys.libg.MidasControls pane0;
  private javax.swing.JButton pass;
  // End of variables declaration//GEN-END:variables
}
