/*
 * Builds a Swing window for a hand-run plotting test, with a control column on the left and plot,
 * log and map areas on the right. The constructor first builds the whole component tree in
 * initComponents, then connects a log handler to two of the text areas it created, so that order
 * must stay. main selects the Nimbus look and feel if it is installed, then creates and shows the
 * frame on the event dispatch thread. No action listeners are added in this class, and it puts no
 * data into the plots. The instructions text lists the checks a person carries out by hand.
 */
package nxm.sys.test;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nxm.sys.lib.LogUtilities;
import nxm.sys.libg.GraphicsUtil;
import nxm.sys.libg.MidasControls;

/**
 * A JFrame whose component fields are all created and wired inside initComponents; no other method
 * here assigns them, so a new field must be constructed there before it is laid out.
 */
public class test_plot_wh_gui extends JFrame {

	/**
	 * JFrame is Serializable, and a fixed id keeps the serialized form's identity stable across
	 * rebuilds of this class.
	 */
	private static final long serialVersionUID = -5344886465432220539L;
	/**
     * Creates new form test_plot_wh_gui
     */
    public test_plot_wh_gui() {
        // Must run first: it creates LogTextArea and DataTextArea, which the next call hands to
        // the log handler; swapped, the handler would receive null areas.
        initComponents();
        // Log output produced during initComponents comes before this handler exists, so it never
        // reaches the text areas.
        setLogTextAreaHandler();
    }

    /**
     * Routes this class's log output to the log and data text areas.
     */
    private void setLogTextAreaHandler() {
    	// CustomHandlerWhGui is resolved from this package without an import; how it formats
    	// records and divides them between the two areas is decided inside it.
    	CustomHandlerWhGui cch = new CustomHandlerWhGui();
    	// Registers the handler under this class's fully qualified name, which is the same name
    	// main uses when it logs look-and-feel failures.
    	LogUtilities.createAndAddHandler(getClass().getName(), cch);
    	// The handler is registered before either text area is added to it, so any record it
    	// receives in between has no area to go to.
    	cch.addTextArea(LogTextArea);
    	cch.addTextArea(DataTextArea);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Every component is constructed first; the code below then sizes them and nests them, and
        // the order of the add calls sets the visual order inside each BoxLayout container.
        FullTestScrollPane = new javax.swing.JScrollPane();
        FullTestInternalFrame = new javax.swing.JInternalFrame();
        SplitPaneCntrlPlots = new javax.swing.JSplitPane();
        LeftControlsPanel = new javax.swing.JPanel();
        ExitStatusPanel = new javax.swing.JPanel();
        ExitText = new javax.swing.JTextField();
        PassButton = new javax.swing.JButton();
        FailButton = new javax.swing.JButton();
        InstructionsScrollPane = new javax.swing.JScrollPane();
        TestInstructionsTextArea = new javax.swing.JTextArea();
        FileViewShortcutsMenusPanel = new javax.swing.JPanel();
        DragboxStatsParamTabbedPane = new javax.swing.JTabbedPane();
        MainTab = new javax.swing.JPanel();
        minTimeLabel = new javax.swing.JLabel();
        dragMinTime = new javax.swing.JTextField();
        maxTimeLabel = new javax.swing.JLabel();
        dragMaxTime = new javax.swing.JTextField();
        minFreqLabel = new javax.swing.JLabel();
        dragMinFreq = new javax.swing.JTextField();
        maxFreqLabel = new javax.swing.JLabel();
        dragMaxFreq = new javax.swing.JTextField();
        throttleLabel = new javax.swing.JLabel();
        throttleField = new javax.swing.JTextField();
        ParamTab = new javax.swing.JPanel();
        StatusTabbedPane = new javax.swing.JTabbedPane();
        MidasPipesTab = new javax.swing.JPanel();
        pane0 = new nxm.sys.libg.MidasControls();
        StatusTab = new javax.swing.JPanel();
        midasControls1 = new nxm.sys.libg.MidasControls();
        FileSelectTabbedPane = new javax.swing.JTabbedPane();
        AllTab = new javax.swing.JPanel();
        ArchiveTab = new javax.swing.JPanel();
        RightPlotLogWorldPanel = new javax.swing.JPanel();
        PSDPane = new javax.swing.JTabbedPane();
        RasterTab = new javax.swing.JPanel();
        TopRaster = new javax.swing.JPanel();
        Raster_T1 = new javax.swing.JPanel();
        PSD_button_T1 = new javax.swing.JButton();
        plot_raster_T1 = new nxm.sys.libg.MidasDisplay();
        Raster_T2 = new javax.swing.JPanel();
        PSD_button_T2 = new javax.swing.JButton();
        plot_raster_T2 = new nxm.sys.libg.MidasDisplay();
        Raster_T3 = new javax.swing.JPanel();
        PSD_button_3 = new javax.swing.JButton();
        plot_raster_T3 = new nxm.sys.libg.MidasDisplay();
        Raster_T4 = new javax.swing.JPanel();
        PSD_button_T4 = new javax.swing.JButton();
        plot_raster_T4 = new nxm.sys.libg.MidasDisplay();
        Raster_T5 = new javax.swing.JPanel();
        PSD_button_T5 = new javax.swing.JButton();
        plot_raster_T5 = new nxm.sys.libg.MidasDisplay();
        Raster_T6 = new javax.swing.JPanel();
        PSD_button_T6 = new javax.swing.JButton();
        plot_raster_T6 = new nxm.sys.libg.MidasDisplay();
        BottomRaster = new javax.swing.JPanel();
        Raster_B1 = new javax.swing.JPanel();
        PSD_button_B1 = new javax.swing.JButton();
        plot_Raster_B1 = new nxm.sys.libg.MidasDisplay();
        Raster_B2 = new javax.swing.JPanel();
        PSD_button_B2 = new javax.swing.JButton();
        plot_raster_B2 = new nxm.sys.libg.MidasDisplay();
        Raster_B3 = new javax.swing.JPanel();
        PSD_button_B3 = new javax.swing.JButton();
        plot_raster_B3 = new nxm.sys.libg.MidasDisplay();
        Raster_B4 = new javax.swing.JPanel();
        PSD_button_B4 = new javax.swing.JButton();
        plot_raster_B4 = new nxm.sys.libg.MidasDisplay();
        Raster_B5 = new javax.swing.JPanel();
        PSD_button_B5 = new javax.swing.JButton();
        plot_raster_B5 = new nxm.sys.libg.MidasDisplay();
        Raster_B6 = new javax.swing.JPanel();
        PSD_button_B6 = new javax.swing.JButton();
        plot_raster_B6 = new nxm.sys.libg.MidasDisplay();
        LinePlotTab = new javax.swing.JPanel();
        TopLine = new javax.swing.JPanel();
        LINE_T1 = new javax.swing.JPanel();
        plot_line_T1 = new nxm.sys.libg.MidasDisplay();
        LINE_T2 = new javax.swing.JPanel();
        plot_line_T2 = new nxm.sys.libg.MidasDisplay();
        LINE_T3 = new javax.swing.JPanel();
        plot_line_T3 = new nxm.sys.libg.MidasDisplay();
        LINE_T4 = new javax.swing.JPanel();
        plot_line_T4 = new nxm.sys.libg.MidasDisplay();
        LINE_T5 = new javax.swing.JPanel();
        plot_line_T5 = new nxm.sys.libg.MidasDisplay();
        LINE_T6 = new javax.swing.JPanel();
        plot_line_T6 = new nxm.sys.libg.MidasDisplay();
        BottomLIne = new javax.swing.JPanel();
        LINE_B1 = new javax.swing.JPanel();
        plot_line_B1 = new nxm.sys.libg.MidasDisplay();
        LINE_B2 = new javax.swing.JPanel();
        plot_line_B2 = new nxm.sys.libg.MidasDisplay();
        LINE_B4 = new javax.swing.JPanel();
        plot_line_B4 = new nxm.sys.libg.MidasDisplay();
        LINE_B3 = new javax.swing.JPanel();
        plot_line_B3 = new nxm.sys.libg.MidasDisplay();
        LINE_B5 = new javax.swing.JPanel();
        plot_line_B5 = new nxm.sys.libg.MidasDisplay();
        LINE_B6 = new javax.swing.JPanel();
        plot_line_B6 = new nxm.sys.libg.MidasDisplay();
        DataLogMetaWorldPanel = new javax.swing.JPanel();
        DataLogMetaTabPane = new javax.swing.JTabbedPane();
        DataPanel = new javax.swing.JPanel();
        DataScrollPane = new javax.swing.JScrollPane();
        DataTextArea = new javax.swing.JTextArea();
        LogPanel = new javax.swing.JPanel();
        LogScrollPane = new javax.swing.JScrollPane();
        LogTextArea = new javax.swing.JTextArea();
        MetaPanel = new javax.swing.JPanel();
        MapPanel = new javax.swing.JPanel();
        MapAlphaSlider = new javax.swing.JSlider();
        MapButtonPanel = new javax.swing.JPanel();
        EllipseButton = new javax.swing.JRadioButton();
        CitiesButton = new javax.swing.JRadioButton();
        FeaturesButton = new javax.swing.JRadioButton();
        StateVectButton = new javax.swing.JRadioButton();
        WORLD_MAP = new nxm.sys.libg.MidasDisplay();

        // Preferred width is 350 and preferred height is the full screen height from the default
        // toolkit. This needs a real display, and the JFrame constructor already fails without
        // one.
        LeftControlsPanel.setPreferredSize(new java.awt.Dimension(350, getToolkit().getScreenSize().height)
        );

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // Only the first guess for pack; the final window size is decided after pack by
        // GraphicsUtil.fitFrameToScreen.
        setPreferredSize(new java.awt.Dimension(2000, 1000));

        // These sizes are set on the scroll pane, but the frame's GroupLayout below passes
        // explicit preferred and maximum sizes, and those take precedence over the values set
        // here.
        FullTestScrollPane.setMaximumSize(new java.awt.Dimension(1000, 5000));
        FullTestScrollPane.setPreferredSize(new java.awt.Dimension(1700, 1200));

        // A JInternalFrame starts invisible, so without this it would draw nothing. Here it is not
        // inside a desktop pane; it acts as the scroll pane's view.
        FullTestInternalFrame.setVisible(true);
        // LINE_AXIS with the split pane as the only child lets the split pane stretch across the
        // internal frame.
        FullTestInternalFrame.getContentPane().setLayout(new javax.swing.BoxLayout(FullTestInternalFrame.getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        SplitPaneCntrlPlots.setPreferredSize(new java.awt.Dimension(1600, 900)
        );

        // Y_AXIS stacks the children top to bottom in add order: exit status, instructions, the
        // empty shortcuts panel, dragbox tabs, status tabs, then file-select tabs.
        LeftControlsPanel.setLayout(new javax.swing.BoxLayout(LeftControlsPanel, javax.swing.BoxLayout.Y_AXIS));

        ExitStatusPanel.setPreferredSize(new java.awt.Dimension(200, 20)
        );
        // Lays out the status text and the PASS and FAIL buttons in one row.
        ExitStatusPanel.setLayout(new javax.swing.BoxLayout(ExitStatusPanel, javax.swing.BoxLayout.LINE_AXIS));

        // Style argument 1 is Font.BOLD; the instructions area below uses 0, which is Font.PLAIN.
        ExitText.setFont(new java.awt.Font("Dialog.plain", 1, 14)
        );
        ExitText.setText("Exit Status");
        ExitStatusPanel.add(ExitText);

        PassButton.setFont(new java.awt.Font("Dialog.bold", 1, 14)
        );
        // Color components are red, green, blue on a 0 to 255 scale, so PASS is drawn in green;
        // FAIL below uses 255, 0, 51, a red.
        PassButton.setForeground(new java.awt.Color(0, 153, 0)
        );
        PassButton.setText("PASS");
        ExitStatusPanel.add(PassButton);

        FailButton.setFont(new java.awt.Font("Dialog.bold", 1, 14)
        );
        FailButton.setForeground(new java.awt.Color(255, 0, 51)
        );
        FailButton.setText("FAIL");
        ExitStatusPanel.add(FailButton);

        LeftControlsPanel.add(ExitStatusPanel);

        // The 200 by 200 preferred size bounds the visible instructions; longer text scrolls
        // inside this pane.
        InstructionsScrollPane.setPreferredSize(new java.awt.Dimension(200, 200)
        );

        // 20 columns and 5 rows only set the text area's preferred size; the text below runs to
        // more lines and relies on the scroll pane.
        TestInstructionsTextArea.setColumns(20);
        TestInstructionsTextArea.setFont(new java.awt.Font("Dialog.plain", 0, 12)
        );
        TestInstructionsTextArea.setRows(5);
        // The steps are numbered 1 to 6 and refer to the RASTER and LINE plot tabs built below, so
        // renaming those tabs or plots means updating this text.
        TestInstructionsTextArea.setText("1) Draw dragboxes (Shift LMB) in any of the plots except the first.\n    Make sure they render as they are being drawn.\n    For each dragbox, make sure no NPE is thrown.\n2) MMB in the plots and bring up the plot menus\n3) Make sure the plots are responsive\n4) Popout a flowing plot\n    Bring up a MMB plot menu.\n5) Select 'LinePlots' tab\n6) Open a MMB menu on one of the line plots\n    Choose 'Scale'\n    Move the popup menu so the bottom is visible\n    Select 'Submit'\n ");
        InstructionsScrollPane.setViewportView(TestInstructionsTextArea);

        LeftControlsPanel.add(InstructionsScrollPane);

        // Added with its default FlowLayout and no children, so for now it only reserves a slot in
        // the column.
        LeftControlsPanel.add(FileViewShortcutsMenusPanel);

        // The labels and fields stack in pairs, each label directly above its field, because they
        // are added alternately.
        MainTab.setLayout(new javax.swing.BoxLayout(MainTab, javax.swing.BoxLayout.Y_AXIS));

        minTimeLabel.setText("min time - dragbox");
        MainTab.add(minTimeLabel);

        // The four dragbox fields start at "0"; nothing in this class reads or updates them after
        // this.
        dragMinTime.setText("0");
        MainTab.add(dragMinTime);

        maxTimeLabel.setText("max time - dragbox");
        MainTab.add(maxTimeLabel);

        dragMaxTime.setText("0");
        MainTab.add(dragMaxTime);

        minFreqLabel.setText("min frequency - dragbox");
        MainTab.add(minFreqLabel);

        dragMinFreq.setText("0");
        MainTab.add(dragMinFreq);

        maxFreqLabel.setText("max frequency - dragbox");
        MainTab.add(maxFreqLabel);

        dragMaxFreq.setText("0");
        MainTab.add(dragMaxFreq);
        
        throttleLabel.setText("throttle");
        MainTab.add(throttleLabel);
        // Unlike the dragbox fields, the throttle field gets no initial text, so it starts empty.
        MainTab.add(throttleField);

        DragboxStatsParamTabbedPane.addTab("Main", MainTab);

        // Empty placeholder tab: addGap(0, 395, Short.MAX_VALUE) gives minimum 0, preferred 395
        // and no upper bound, so the tab asks for 395 by 227 but can shrink or grow freely.
        javax.swing.GroupLayout ParamTabLayout = new javax.swing.GroupLayout(ParamTab);
        ParamTab.setLayout(ParamTabLayout);
        ParamTabLayout.setHorizontalGroup(
            ParamTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 395, Short.MAX_VALUE)
        );
        ParamTabLayout.setVerticalGroup(
            ParamTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 227, Short.MAX_VALUE)
        );

        DragboxStatsParamTabbedPane.addTab("Parameters", ParamTab);

        LeftControlsPanel.add(DragboxStatsParamTabbedPane);

        // Caps the preferred area of both status tabs at 400 by 180, inside which each
        // MidasControls below asks for about 395 by 154.
        StatusTabbedPane.setPreferredSize(new java.awt.Dimension(400, 180)
        );

        javax.swing.GroupLayout MidasPipesTabLayout = new javax.swing.GroupLayout(MidasPipesTab);
        MidasPipesTab.setLayout(MidasPipesTabLayout);
        // pane0 takes its own minimum, prefers 395 wide and may stretch without limit, so it fills
        // the Midas Pipes tab.
        MidasPipesTabLayout.setHorizontalGroup(
            MidasPipesTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pane0, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        MidasPipesTabLayout.setVerticalGroup(
            MidasPipesTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pane0, javax.swing.GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
        );

        StatusTabbedPane.addTab("Midas Pipes", MidasPipesTab);

        javax.swing.GroupLayout StatusTabLayout = new javax.swing.GroupLayout(StatusTab);
        StatusTab.setLayout(StatusTabLayout);
        // Same sizing as pane0, but TRAILING alignment pins midasControls1 to the right and bottom
        // edges whenever the tab is larger than the component can grow.
        StatusTabLayout.setHorizontalGroup(
            StatusTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(midasControls1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        StatusTabLayout.setVerticalGroup(
            StatusTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(midasControls1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
        );

        StatusTabbedPane.addTab("Status", StatusTab);

        LeftControlsPanel.add(StatusTabbedPane);

        // The ALL and ARCHIVE tabs are empty placeholders sized like the Parameters tab, 395
        // preferred wide, but 222 high.
        javax.swing.GroupLayout AllTabLayout = new javax.swing.GroupLayout(AllTab);
        AllTab.setLayout(AllTabLayout);
        AllTabLayout.setHorizontalGroup(
            AllTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 395, Short.MAX_VALUE)
        );
        AllTabLayout.setVerticalGroup(
            AllTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 222, Short.MAX_VALUE)
        );

        FileSelectTabbedPane.addTab("ALL", AllTab);

        javax.swing.GroupLayout ArchiveTabLayout = new javax.swing.GroupLayout(ArchiveTab);
        ArchiveTab.setLayout(ArchiveTabLayout);
        ArchiveTabLayout.setHorizontalGroup(
            ArchiveTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 395, Short.MAX_VALUE)
        );
        ArchiveTabLayout.setVerticalGroup(
            ArchiveTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 222, Short.MAX_VALUE)
        );

        FileSelectTabbedPane.addTab("ARCHIVE", ArchiveTab);

        LeftControlsPanel.add(FileSelectTabbedPane);

        // The left side of the split holds the whole control column; the right side is set near
        // the end, once the plot area is built.
        SplitPaneCntrlPlots.setLeftComponent(LeftControlsPanel);

        RightPlotLogWorldPanel.setPreferredSize(new java.awt.Dimension(1500, 1000)
        );
        // Y_AXIS stacks the plot tabs above the data, log, meta and map strip.
        RightPlotLogWorldPanel.setLayout(new javax.swing.BoxLayout(RightPlotLogWorldPanel, javax.swing.BoxLayout.Y_AXIS));

        // The plot tabs ask for 1000 by 800 of the 1500 by 1000 preferred for the right panel,
        // leaving height for the strip below.
        PSDPane.setPreferredSize(new java.awt.Dimension(1000, 800));

        RasterTab.setPreferredSize(new java.awt.Dimension(400, 400)
        );
        // The raster tab holds two rows, TopRaster above BottomRaster, each a LINE_AXIS row of six
        // cells.
        RasterTab.setLayout(new javax.swing.BoxLayout(RasterTab, javax.swing.BoxLayout.Y_AXIS));

        TopRaster.setLayout(new javax.swing.BoxLayout(TopRaster, javax.swing.BoxLayout.LINE_AXIS));

        // Each raster cell is a 50 by 124 preferred column with an AUDIO button above its display.
        // The same pattern repeats for T1 to T6 and B1 to B6, and BoxLayout shares the row width
        // among the six cells.
        Raster_T1.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T1.setLayout(new javax.swing.BoxLayout(Raster_T1, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_T1.setText("AUDIO");
        Raster_T1.add(PSD_button_T1);
        // The raster displays get no preferred size of their own, unlike the line plots below, so
        // their size comes from MidasDisplay and the space BoxLayout gives the cell.
        Raster_T1.add(plot_raster_T1);

        TopRaster.add(Raster_T1);

        Raster_T2.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T2.setLayout(new javax.swing.BoxLayout(Raster_T2, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_T2.setText("AUDIO");
        Raster_T2.add(PSD_button_T2);
        Raster_T2.add(plot_raster_T2);

        TopRaster.add(Raster_T2);

        Raster_T3.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T3.setLayout(new javax.swing.BoxLayout(Raster_T3, javax.swing.BoxLayout.Y_AXIS));

        // This button's field is PSD_button_3, not PSD_button_T3, but it sits in the T3 cell like
        // its neighbours.
        PSD_button_3.setText("AUDIO");
        Raster_T3.add(PSD_button_3);
        Raster_T3.add(plot_raster_T3);

        TopRaster.add(Raster_T3);

        Raster_T4.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T4.setLayout(new javax.swing.BoxLayout(Raster_T4, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_T4.setText("AUDIO");
        Raster_T4.add(PSD_button_T4);
        Raster_T4.add(plot_raster_T4);

        TopRaster.add(Raster_T4);

        Raster_T5.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T5.setLayout(new javax.swing.BoxLayout(Raster_T5, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_T5.setText("AUDIO");
        Raster_T5.add(PSD_button_T5);
        Raster_T5.add(plot_raster_T5);

        TopRaster.add(Raster_T5);

        Raster_T6.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_T6.setLayout(new javax.swing.BoxLayout(Raster_T6, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_T6.setText("AUDIO");
        Raster_T6.add(PSD_button_T6);
        Raster_T6.add(plot_raster_T6);

        TopRaster.add(Raster_T6);

        RasterTab.add(TopRaster);

        BottomRaster.setLayout(new javax.swing.BoxLayout(BottomRaster, javax.swing.BoxLayout.LINE_AXIS));

        Raster_B1.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B1.setLayout(new javax.swing.BoxLayout(Raster_B1, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B1.setText("AUDIO");
        Raster_B1.add(PSD_button_B1);
        // The B1 raster display is held in plot_Raster_B1, spelled with a capital R, unlike the
        // other raster display fields.
        Raster_B1.add(plot_Raster_B1);

        BottomRaster.add(Raster_B1);

        Raster_B2.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B2.setLayout(new javax.swing.BoxLayout(Raster_B2, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B2.setText("AUDIO");
        Raster_B2.add(PSD_button_B2);
        Raster_B2.add(plot_raster_B2);

        BottomRaster.add(Raster_B2);

        Raster_B3.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B3.setLayout(new javax.swing.BoxLayout(Raster_B3, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B3.setText("AUDIO");
        Raster_B3.add(PSD_button_B3);
        Raster_B3.add(plot_raster_B3);

        BottomRaster.add(Raster_B3);

        Raster_B4.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B4.setLayout(new javax.swing.BoxLayout(Raster_B4, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B4.setText("AUDIO");
        Raster_B4.add(PSD_button_B4);
        Raster_B4.add(plot_raster_B4);

        BottomRaster.add(Raster_B4);

        Raster_B5.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B5.setLayout(new javax.swing.BoxLayout(Raster_B5, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B5.setText("AUDIO");
        Raster_B5.add(PSD_button_B5);
        Raster_B5.add(plot_raster_B5);

        BottomRaster.add(Raster_B5);

        Raster_B6.setPreferredSize(new java.awt.Dimension(50, 124)
        );
        Raster_B6.setLayout(new javax.swing.BoxLayout(Raster_B6, javax.swing.BoxLayout.Y_AXIS));

        PSD_button_B6.setText("AUDIO");
        Raster_B6.add(PSD_button_B6);
        Raster_B6.add(plot_raster_B6);

        BottomRaster.add(Raster_B6);

        RasterTab.add(BottomRaster);

        PSDPane.addTab("RASTER", RasterTab);

        LinePlotTab.setPreferredSize(new java.awt.Dimension(1000, 800)
        );
        // X_AXIS places TopLine and BottomLIne side by side as a left and a right column, despite
        // the names; each column stacks six line plots vertically.
        LinePlotTab.setLayout(new javax.swing.BoxLayout(LinePlotTab, javax.swing.BoxLayout.X_AXIS));

        // Each column prefers 500 by 800, matching half the LINE tab's 1000 width and its full
        // height.
        TopLine.setPreferredSize(new java.awt.Dimension(500, 800)
        );
        TopLine.setLayout(new javax.swing.BoxLayout(TopLine, javax.swing.BoxLayout.Y_AXIS));

        // Each line cell and its plot both prefer 150 by 50. With one child per cell, LINE_T1's
        // LINE_AXIS and the other cells' Y_AXIS lay it out the same way.
        LINE_T1.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T1.setLayout(new javax.swing.BoxLayout(LINE_T1, javax.swing.BoxLayout.LINE_AXIS));

        plot_line_T1.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T1.add(plot_line_T1);

        TopLine.add(LINE_T1);

        LINE_T2.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T2.setLayout(new javax.swing.BoxLayout(LINE_T2, javax.swing.BoxLayout.Y_AXIS));

        plot_line_T2.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T2.add(plot_line_T2);

        TopLine.add(LINE_T2);

        LINE_T3.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T3.setLayout(new javax.swing.BoxLayout(LINE_T3, javax.swing.BoxLayout.Y_AXIS));

        plot_line_T3.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T3.add(plot_line_T3);

        TopLine.add(LINE_T3);

        LINE_T4.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T4.setLayout(new javax.swing.BoxLayout(LINE_T4, javax.swing.BoxLayout.Y_AXIS));

        plot_line_T4.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T4.add(plot_line_T4);

        TopLine.add(LINE_T4);

        LINE_T5.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T5.setLayout(new javax.swing.BoxLayout(LINE_T5, javax.swing.BoxLayout.Y_AXIS));

        plot_line_T5.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T5.add(plot_line_T5);

        TopLine.add(LINE_T5);

        LINE_T6.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T6.setLayout(new javax.swing.BoxLayout(LINE_T6, javax.swing.BoxLayout.Y_AXIS));

        plot_line_T6.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_T6.add(plot_line_T6);

        TopLine.add(LINE_T6);

        LinePlotTab.add(TopLine);

        BottomLIne.setPreferredSize(new java.awt.Dimension(500, 800)
        );
        BottomLIne.setLayout(new javax.swing.BoxLayout(BottomLIne, javax.swing.BoxLayout.Y_AXIS));

        LINE_B1.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B1.setLayout(new javax.swing.BoxLayout(LINE_B1, javax.swing.BoxLayout.Y_AXIS));

        plot_line_B1.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B1.add(plot_line_B1);

        BottomLIne.add(LINE_B1);

        LINE_B2.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B2.setLayout(new javax.swing.BoxLayout(LINE_B2, javax.swing.BoxLayout.Y_AXIS));

        plot_line_B2.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B2.add(plot_line_B2);

        BottomLIne.add(LINE_B2);

        // LINE_B4 is added to the column before LINE_B3, so on screen B4 sits above B3.
        LINE_B4.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B4.setLayout(new javax.swing.BoxLayout(LINE_B4, javax.swing.BoxLayout.Y_AXIS));
        // plot_line_B4 is the only line plot added without a 150 by 50 preferred size, so it
        // reports MidasDisplay's own preferred size.
        LINE_B4.add(plot_line_B4);

        BottomLIne.add(LINE_B4);

        LINE_B3.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B3.setLayout(new javax.swing.BoxLayout(LINE_B3, javax.swing.BoxLayout.Y_AXIS));

        plot_line_B3.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B3.add(plot_line_B3);

        BottomLIne.add(LINE_B3);

        LINE_B5.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B5.setLayout(new javax.swing.BoxLayout(LINE_B5, javax.swing.BoxLayout.Y_AXIS));

        plot_line_B5.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B5.add(plot_line_B5);

        BottomLIne.add(LINE_B5);

        LINE_B6.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B6.setLayout(new javax.swing.BoxLayout(LINE_B6, javax.swing.BoxLayout.Y_AXIS));

        plot_line_B6.setPreferredSize(new java.awt.Dimension(150, 50)
        );
        LINE_B6.add(plot_line_B6);

        BottomLIne.add(LINE_B6);

        LinePlotTab.add(BottomLIne);

        // The LINE tab is the one the instructions have the tester switch to in step 5.
        PSDPane.addTab("LINE", LinePlotTab);

        RightPlotLogWorldPanel.add(PSDPane);

        // LINE_AXIS puts the Data, Log and Meta tabs on the left and the map panel on the right,
        // in a strip 300 high.
        DataLogMetaWorldPanel.setPreferredSize(new java.awt.Dimension(1000, 300)
        );
        DataLogMetaWorldPanel.setLayout(new javax.swing.BoxLayout(DataLogMetaWorldPanel, javax.swing.BoxLayout.LINE_AXIS));

        DataLogMetaTabPane.setPreferredSize(new java.awt.Dimension(400, 100)
        );

        // The Data area is one of the two text areas given to the log handler in
        // setLogTextAreaHandler, so it fills from logging and not from any code in this class.
        DataTextArea.setColumns(20);
        DataTextArea.setRows(5);
        DataScrollPane.setViewportView(DataTextArea);

        javax.swing.GroupLayout DataPanelLayout = new javax.swing.GroupLayout(DataPanel);
        DataPanel.setLayout(DataPanelLayout);
        // The scroll pane prefers 395 by 245 and stretches without limit in both directions, so
        // the text area fills the Data tab.
        DataPanelLayout.setHorizontalGroup(
            DataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(DataScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        DataPanelLayout.setVerticalGroup(
            DataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(DataScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
        );

        DataLogMetaTabPane.addTab("Data", DataPanel);

        // The Log area is set up like the Data area and is the other target handed to the log
        // handler.
        LogTextArea.setColumns(20);
        LogTextArea.setRows(5);
        LogScrollPane.setViewportView(LogTextArea);

        javax.swing.GroupLayout LogPanelLayout = new javax.swing.GroupLayout(LogPanel);
        LogPanel.setLayout(LogPanelLayout);
        // TRAILING here only shows when the tab is wider than the scroll pane can grow, and
        // Short.MAX_VALUE growth makes that unlikely.
        LogPanelLayout.setHorizontalGroup(
            LogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(LogScrollPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        LogPanelLayout.setVerticalGroup(
            LogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(LogScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
        );

        DataLogMetaTabPane.addTab("Log", LogPanel);

        // The Meta tab has only a 395 by 245 preferred gap and no content.
        javax.swing.GroupLayout MetaPanelLayout = new javax.swing.GroupLayout(MetaPanel);
        MetaPanel.setLayout(MetaPanelLayout);
        MetaPanelLayout.setHorizontalGroup(
            MetaPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 395, Short.MAX_VALUE)
        );
        MetaPanelLayout.setVerticalGroup(
            MetaPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 245, Short.MAX_VALUE)
        );

        DataLogMetaTabPane.addTab("Meta", MetaPanel);

        DataLogMetaWorldPanel.add(DataLogMetaTabPane);

        MapPanel.setPreferredSize(new java.awt.Dimension(500, 300)
        );
        // In BorderLayout the slider takes the top edge, the radio buttons the left edge, and
        // WORLD_MAP gets all the remaining centre space.
        MapPanel.setLayout(new java.awt.BorderLayout());
        MapPanel.add(MapAlphaSlider, java.awt.BorderLayout.PAGE_START);

        // The four radio buttons are not put in a ButtonGroup, so each toggles independently and
        // any number can be selected at once.
        MapButtonPanel.setLayout(new javax.swing.BoxLayout(MapButtonPanel, javax.swing.BoxLayout.Y_AXIS));

        EllipseButton.setText("Ellipse");
        MapButtonPanel.add(EllipseButton);

        CitiesButton.setText("Cities");
        MapButtonPanel.add(CitiesButton);

        FeaturesButton.setText("Features");
        MapButtonPanel.add(FeaturesButton);

        StateVectButton.setText("State Vectors");
        MapButtonPanel.add(StateVectButton);

        MapPanel.add(MapButtonPanel, java.awt.BorderLayout.LINE_START);

        // A 400 by 300 preferred map inside the 500 by 300 panel leaves about 100 pixels of width
        // for the button column.
        WORLD_MAP.setPreferredSize(new java.awt.Dimension(400, 300)
        );
        MapPanel.add(WORLD_MAP, java.awt.BorderLayout.CENTER);

        DataLogMetaWorldPanel.add(MapPanel);

        RightPlotLogWorldPanel.add(DataLogMetaWorldPanel);

        // With both sides set, the split is complete; the initial divider position comes from the
        // left panel's preferred width of 350.
        SplitPaneCntrlPlots.setRightComponent(RightPlotLogWorldPanel);

        // Nesting runs frame, scroll pane, internal frame, split pane, so the whole layout scrolls
        // when the window is smaller than its contents.
        FullTestInternalFrame.getContentPane().add(SplitPaneCntrlPlots);

        FullTestScrollPane.setViewportView(FullTestInternalFrame);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Explicit preferred and maximum widths of Short.MAX_VALUE make the scroll pane as wide as
        // the frame allows, overriding the 1700 and 1000 widths set on it earlier.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(FullTestScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE, Short.MAX_VALUE)
        );
        // The vertical group uses a preferred height of 1000 in place of the scroll pane's own
        // 1200, and lets it grow without limit.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(FullTestScrollPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 1000, Short.MAX_VALUE)
        );

        // pack sizes the frame from all preferred sizes and must come first, so that
        // fitFrameToScreen receives a frame that already has a size.
        pack();
        GraphicsUtil.fitFrameToScreen(this);
    }// </editor-fold>                        

    /**
     * Entry point for running the test by hand. The look and feel is set before any component is
     * created, because Swing components take their UI delegates when they are constructed.
     */
    public static void main(String[] args) {
        try {
            // Picks the first installed look and feel named exactly "Nimbus" and stops searching;
            // if none matches, the current default stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is logged at SEVERE with a null message and the exception. Execution
            // then continues, so the window still opens with whatever look and feel is active.
            Logger.getLogger(test_plot_wh_gui.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(test_plot_wh_gui.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(test_plot_wh_gui.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(test_plot_wh_gui.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Builds and shows the frame on the event dispatch thread, as Swing requires for creating
        // and touching components.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new test_plot_wh_gui().setVisible(true);
            }
        });
    }

    /**
     * PASS and FAIL are created with labels and colours only; no listeners are attached to them in
     * this class.
     */
    private JButton FailButton;

    private JButton PassButton;

    /**
     * Two tabs, RASTER and LINE, each holding twelve displays.
     */
    private JTabbedPane PSDPane;

    /**
     * Line plot displays, one per LINE cell; the B column adds B4 ahead of B3.
     */
    private nxm.sys.libg.MidasDisplay plot_line_B1;
    private nxm.sys.libg.MidasDisplay plot_line_B2;
    private nxm.sys.libg.MidasDisplay plot_line_B3;
    private nxm.sys.libg.MidasDisplay plot_line_B4;
    private nxm.sys.libg.MidasDisplay plot_line_B5;
    private nxm.sys.libg.MidasDisplay plot_line_B6;
    private nxm.sys.libg.MidasDisplay plot_line_T1;
    private nxm.sys.libg.MidasDisplay plot_line_T2;
    private nxm.sys.libg.MidasDisplay plot_line_T3;
    private nxm.sys.libg.MidasDisplay plot_line_T4;
    private nxm.sys.libg.MidasDisplay plot_line_T5;
    private nxm.sys.libg.MidasDisplay plot_line_T6;
    /**
     * Raster displays, one per raster cell, each placed below its cell's AUDIO button.
     */
    private nxm.sys.libg.MidasDisplay plot_raster_B2;
    private nxm.sys.libg.MidasDisplay plot_raster_B3;
    private nxm.sys.libg.MidasDisplay plot_raster_B4;
    private nxm.sys.libg.MidasDisplay plot_raster_B5;
    private nxm.sys.libg.MidasDisplay plot_raster_B6;
    private nxm.sys.libg.MidasDisplay plot_raster_T1;
    private nxm.sys.libg.MidasDisplay plot_raster_T2;
    private nxm.sys.libg.MidasDisplay plot_raster_T3;
    private nxm.sys.libg.MidasDisplay plot_raster_T4;
    private nxm.sys.libg.MidasDisplay plot_raster_T5;
    private nxm.sys.libg.MidasDisplay plot_raster_T6;
    /**
     * Display for raster cell B1.
     */
    private nxm.sys.libg.MidasDisplay plot_Raster_B1;
    /**
     * Each line pairs a raster cell with the line cell of the same position; the two sit in
     * different tabs.
     */
    private JPanel Raster_B6, LINE_B6;
    private JPanel Raster_B5, LINE_B5;
    private JPanel Raster_B4, LINE_B4;
    private JPanel Raster_B3, LINE_B3;
    private JPanel Raster_B2, LINE_B2;
    private JPanel Raster_B1, LINE_B1; 
    private JPanel Raster_T6, LINE_T6;
    private JPanel Raster_T5, LINE_T5;
    private JPanel Raster_T4, LINE_T4;
    private JPanel Raster_T3, LINE_T3;
    private JPanel Raster_T2, LINE_T2;
    private JPanel Raster_T1, LINE_T1;

    /**
     * Row and column containers: the two Raster rows stack vertically, while the two Line columns
     * sit side by side.
     */
    private JPanel TopRaster, TopLine, BottomRaster, BottomLIne;
    
    private JRadioButton StateVectButton;
    /**
     * Fills the centre of the map panel, next to the four radio buttons.
     */
    private nxm.sys.libg.MidasDisplay WORLD_MAP;

    /**
     * MidasControls shown in the Midas Pipes tab.
     */
    private MidasControls pane0;
    /**
     * AUDIO button of raster cell T3.
     */
    private JButton PSD_button_3;

    /**
     * Dragbox text fields start at "0" and are not read or written anywhere else in this class.
     */
    private JTextField dragMinTime;
    private JLabel minTimeLabel;

    private JTextField dragMaxTime;

    private JLabel maxTimeLabel;

    private JTextField dragMinFreq;
    private JLabel minFreqLabel;

    private JTextField dragMaxFreq;

    private JLabel maxFreqLabel;
    /**
     * Throttle field starts empty, unlike the dragbox fields.
     */
    private JLabel throttleLabel;   
    private JTextField throttleField;

    private JScrollPane DataScrollPane;
    private JScrollPane LogScrollPane;
    /**
     * Both text areas are handed to the log handler in setLogTextAreaHandler and must exist before
     * that call.
     */
    private JTextArea DataTextArea;
    private JTextArea LogTextArea;
    /**
     * MidasControls shown in the Status tab.
     */
    private nxm.sys.libg.MidasControls midasControls1;
	/**
	 * AUDIO buttons for the raster cells; T3's button is the separately declared PSD_button_3.
	 */
	private JButton PSD_button_B1;
	private JButton PSD_button_B2;
	private JButton PSD_button_B3;
	private JButton PSD_button_B4;
	private JButton PSD_button_B5;
	private JButton PSD_button_B6;
	private JButton PSD_button_T1;
	private JButton PSD_button_T2;
	private JButton PSD_button_T4;
	private JButton PSD_button_T5;
	private JButton PSD_button_T6;

    /**
     * Empty placeholder tabs of the file-select pane.
     */
    private JPanel AllTab;
    private JPanel ArchiveTab;
    private JRadioButton CitiesButton;
    private JTabbedPane DataLogMetaTabPane;
    private JPanel DataLogMetaWorldPanel;
    private JPanel DataPanel;
    private JTabbedPane DragboxStatsParamTabbedPane;
    private JRadioButton EllipseButton;
    private JPanel ExitStatusPanel;
    private JTextField ExitText;
    private JRadioButton FeaturesButton;
    private JTabbedPane FileSelectTabbedPane;
    /**
     * Left empty in the control column.
     */
    private JPanel FileViewShortcutsMenusPanel;
    /**
     * Kept visible explicitly and used as the scroll pane's view rather than inside a desktop
     * pane.
     */
    private JInternalFrame FullTestInternalFrame;
    private JScrollPane FullTestScrollPane;
    private JScrollPane InstructionsScrollPane;
    private JPanel LeftControlsPanel;
    private JPanel LinePlotTab;
    private JPanel LogPanel;
    private JPanel MainTab;
    /**
     * Added at the top of the map panel with default range and value; nothing here reads it.
     */
    private JSlider MapAlphaSlider;
    private JPanel MapButtonPanel;
    private JPanel MapPanel;
    private JPanel MetaPanel;
    private JPanel MidasPipesTab;
    private JPanel ParamTab;
    private JPanel RasterTab;
    private JPanel RightPlotLogWorldPanel;
    /**
     * Left side is the control column, right side is the plot, log and map area.
     */
    private JSplitPane SplitPaneCntrlPlots;
    private JPanel StatusTab;
    private JTabbedPane StatusTabbedPane;
    private JTextArea TestInstructionsTextArea;
	
}
