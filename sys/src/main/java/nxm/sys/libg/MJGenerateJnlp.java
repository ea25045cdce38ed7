/*
 * Shows a Swing form that collects the settings for a JNLP launch file and passes them to a
 * Generate object as a Table. The constructor fills the form from a Table of defaults and calls
 * initComponents to build and wire the widgets. It then calls update(), which controls which URL
 * fields are editable and, in the relative mode, rebuilds HREF and CODEBASE from NMROOT and the
 * file name. Caret and radio listeners call update() after each edit, so the derived URLs follow
 * the user's typing. The form is closed only through OK or Cancel, and both of them call
 * writeJnlpFile, or print to standard output when no generator is set.
 */
package nxm.sys.libg;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

import nxm.sys.intr.Generate;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class MJGenerateJnlp extends JFrame {

    /**
     * Receives the result on OK or Cancel; it may be null (the no-arg and Table-only constructors
     * pass null), in which case the values are printed instead.
     */
    private final Generate generator;

    private JButton browseFileName;
    private JButton browseTemplateName;
    private JButton cancelButton;
    private JTextField codebase;
    private JTextField command;
    private JTextField fileName;
    /**
     * Chooses the arbitrary mode, where the user types HREF and CODEBASE directly and the NMROOT
     * field is cleared and disabled.
     */
    private JRadioButton filesArbitrary;
    /**
     * Chooses the relative mode, where HREF and CODEBASE are read-only and derived from NMROOT;
     * the constructor selects it only when an NMROOT could be derived.
     */
    private JRadioButton filesRelative;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JTextField jnlpHref;
    /**
     * Empty whenever the arbitrary mode is active, because update() clears it there.
     */
    private JTextField nmroot;
    private JButton okButton;
    private JTextField optionTrees;
    private JCheckBox saveTemplate;
    /**
     * Holds both radio buttons, so selecting one deselects the other.
     */
    private ButtonGroup serverConfigType;
    private JTextField templateName;
    private JCheckBox useNativeLibs;


    /** Creates new form MJGenerateJnlp */
    public MJGenerateJnlp() {
        // Passing a null table makes every field fall back to its built-in default.
        this(null);
    }

    public MJGenerateJnlp(final Table table) {
        // With no generator, OK and Cancel print their values rather than writing a file.
        this(null, null, null, table);
    }

    public MJGenerateJnlp(final Generate generator, final String fname, final String tname, final Table table) {
        // Must run first: every widget field is created inside initComponents, and the setText
        // calls below would fail on null fields.
        initComponents();
        this.generator = generator;
        Table table2 = table;
        // A missing table is replaced by an empty one, so each getS/getState below returns its
        // default.
        if (table2 == null) {
            table2 = new Table();
        }
        final String fnameX = (fname == null) ? "" : fname;
        final String tnameX = (tname == null) ? "" : tname;


        fileName.setText(fnameX);
        templateName.setText(tnameX);
        // Missing keys fall back to a sample command and the option trees "DSP|SYS".
        command.setText(table2.getS("COMMAND", "SD360 1e9"));
        optionTrees.setText(table2.getS("OPTS", "DSP|SYS"));
        String nmroot1 = "";
        final String hrefUrl = table2.getS("JNLPHREF", "http://" + getHostName() + "/nmroot/htdocs/demo.jnlp");
        final String codebaseUrl = table2.getS("CODEBASE", "http://" + getHostName() + "/nmroot/jars");
        if (codebaseUrl.endsWith("/jars")) {
            final String root = codebaseUrl.substring(0, codebaseUrl.length() - 5);
            if (hrefUrl.startsWith(root + "/htdocs")) {
                nmroot1 = root;
            }
        }
        nmroot.setText(nmroot1.trim());
        codebase.setText(codebaseUrl.trim());
        jnlpHref.setText(hrefUrl.trim());

        // The template option always starts off, so update() disables the template name and its
        // Browse button.
        saveTemplate.setSelected(false);
        useNativeLibs.setSelected(table2.getState("USENATIVE", false));
        ((nmroot.getText().length() != 0) ? filesRelative : filesArbitrary).setSelected(true);
        // In the relative mode this rewrites the href from the file name. A table href ending in
        // "demo.jnlp" with an empty fname therefore becomes NMROOT + "/htdocs/", because
        // File("").getName() is empty.
        update();
    }

    /**
     * The frame is constructed on the calling thread, but packing and showing are queued on the
     * AWT event thread. The method returns before the user answers; the result arrives later
     * through generator.writeJnlpFile.
     */
    public static void createJnlpFile(final Generate generator, final String fname, final String tname, final Table table) {
        final MJGenerateJnlp frame = new MJGenerateJnlp(generator, fname, tname, table);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Reads the host name from the shared Midas context results; it is used to build every default
     * URL.
     */
    private static String getHostName() {
        return Shell.getSharedMidasContext().getResults().getS("ENV.HOSTNAME");
    }


    // ///////////////////////////////////////////////////////////////
    //
    //         TEST CODE
    //
    // ///////////////////////////////////////////////////////////////

    public static void test() {
        // Uses the no-generator constructor, so pressing OK only prints the collected values.
        final MJGenerateJnlp frame = new MJGenerateJnlp();
        frame.pack();
        frame.setVisible(true);
    }


    private void update() {
        templateName.setEnabled(saveTemplate.isSelected());
        browseTemplateName.setEnabled(saveTemplate.isSelected());
        if (filesRelative.isSelected()) {
            nmroot.setEnabled(true);
            jnlpHref.setEnabled(false);
            codebase.setEnabled(false);
            if (nmroot.getText().trim().length() == 0) {
                nmroot.setText("http://" + getHostName() + "/nmroot");
            }
            // The NMROOT text is not trimmed here, even though it is trimmed for the emptiness
            // test above.
            jnlpHref.setText(nmroot.getText() + "/htdocs/" + new File(fileName.getText().trim()).getName());
            codebase.setText(nmroot.getText() + "/jars");
        } else {
            nmroot.setEnabled(false);
            jnlpHref.setEnabled(true);
            codebase.setEnabled(true);
            // Clearing NMROOT means that switching back to the relative mode regenerates the
            // default from the host name instead of keeping the old value.
            nmroot.setText("");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        serverConfigType = new ButtonGroup();
        jPanel1 = new JPanel();
        jLabel5 = new JLabel();
        optionTrees = new JTextField();
        useNativeLibs = new JCheckBox();
        jLabel2 = new JLabel();
        jLabel7 = new JLabel();
        command = new JTextField();
        jPanel2 = new JPanel();
        filesRelative = new JRadioButton();
        jLabel3 = new JLabel();
        nmroot = new JTextField();
        jnlpHref = new JTextField();
        jLabel6 = new JLabel();
        jLabel4 = new JLabel();
        codebase = new JTextField();
        filesArbitrary = new JRadioButton();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        saveTemplate = new JCheckBox();
        fileName = new JTextField();
        browseFileName = new JButton();
        templateName = new JTextField();
        browseTemplateName = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();

        // The window close button does nothing, so the generator is always told the outcome
        // through OK (values) or Cancel (nulls).
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("JNLP Config Wizard");
        getContentPane().setLayout(new GridBagLayout());

        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Application Config"));
        jPanel1.setLayout(new GridBagLayout());

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("OptionTrees=");
        // Within each panel, labels sit in column 0 with weight 1 and fields in the next column
        // with weight 5, so extra width goes mostly to the fields.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(jLabel5, gridBagConstraints);

        optionTrees.setToolTipText("The required option trees (specified same as OPT.PATH).");
        optionTrees.setPreferredSize(new Dimension(50, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(optionTrees, gridBagConstraints);

        useNativeLibs.setToolTipText("Select this to enable the use of native libraries (when available).");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(useNativeLibs, gridBagConstraints);

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("UseNativeLibs=");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(jLabel2, gridBagConstraints);

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Command=");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(jLabel7, gridBagConstraints);

        command.setToolTipText("The command to run (e.g. \"SD360 1e9\").");
        command.setPreferredSize(new Dimension(50, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel1.add(command, gridBagConstraints);

        // Places the application settings panel at row 1, spanning both button columns.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        getContentPane().add(jPanel1, gridBagConstraints);

        jPanel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Web Server Config"));
        jPanel2.setLayout(new GridBagLayout());

        serverConfigType.add(filesRelative);
        // This is only the initial choice; the constructor then selects the mode that matches the
        // derived NMROOT.
        filesRelative.setSelected(true);
        filesRelative.setText("Files in default location (relative to $NMROOT)");
        filesRelative.setToolTipText("JNLP file in $NMROOT/htdocs, Jars in $NMROOT/jars");
        filesRelative.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                filesRelativeActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(filesRelative, gridBagConstraints);

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("NMROOT=");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(jLabel3, gridBagConstraints);

        nmroot.setToolTipText("$NMROOT as seen via the network (e.g. \"http://myserver/nmroot\")");
        nmroot.setPreferredSize(new Dimension(50, 19));
        // The caret listener fires on each edit, so HREF and CODEBASE are recomputed as the user
        // types NMROOT.
        nmroot.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(final CaretEvent evt) {
                nmrootCaretUpdate(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(nmroot, gridBagConstraints);

        jnlpHref.setToolTipText("The location of the JNLP file as seen via the network");
        jnlpHref.setPreferredSize(new Dimension(50, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(jnlpHref, gridBagConstraints);

        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText("CODEBASE=");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(jLabel6, gridBagConstraints);

        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("HREF=");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(jLabel4, gridBagConstraints);

        codebase.setToolTipText("The directory holding the JAR files as seen via the network.");
        codebase.setPreferredSize(new Dimension(50, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(codebase, gridBagConstraints);

        serverConfigType.add(filesArbitrary);
        filesArbitrary.setText("Files in arbitrary location");
        filesArbitrary.setToolTipText("Must set HREF and CODEBASE manually");
        filesArbitrary.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                filesArbitraryActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel2.add(filesArbitrary, gridBagConstraints);

        // Places the web server settings panel at row 2, spanning both button columns.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        getContentPane().add(jPanel2, gridBagConstraints);

        jPanel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "JNLP File Properties"));
        jPanel3.setLayout(new GridBagLayout());

        jLabel1.setText("File Name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(jLabel1, gridBagConstraints);

        saveTemplate.setText("Save Template");
        saveTemplate.setToolTipText("Indicates if a template should be saved.");
        saveTemplate.setPreferredSize(new Dimension(115, 19));
        saveTemplate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                saveTemplateActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(saveTemplate, gridBagConstraints);

        fileName.setToolTipText("The file name of the JNLP file.");
        fileName.setPreferredSize(new Dimension(50, 19));
        // Edits to the file name are carried into the derived HREF through update().
        fileName.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(final CaretEvent evt) {
                fileNameCaretUpdate(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(fileName, gridBagConstraints);

        browseFileName.setText("Browse");
        browseFileName.setPreferredSize(new Dimension(89, 19));
        browseFileName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                browseFileNameActionPerformed(evt);
            }
        });

        // No fill is set, so the Browse button keeps its preferred size instead of stretching.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(browseFileName, gridBagConstraints);

        templateName.setToolTipText("The file name of the template that can be used to recreate the JNLP file in the future.");
        templateName.setPreferredSize(new Dimension(50, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(templateName, gridBagConstraints);

        browseTemplateName.setText("Browse");
        browseTemplateName.setPreferredSize(new Dimension(89, 19));
        browseTemplateName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                browseTemplateNameActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel3.add(browseTemplateName, gridBagConstraints);

        // Places the file properties panel at row 0, above the other two panels.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        getContentPane().add(jPanel3, gridBagConstraints);

        okButton.setText("OK");
        okButton.setPreferredSize(new Dimension(75, 25));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // OK is anchored east in column 0 and Cancel west in column 1, so the two buttons meet at
        // the centre of row 3.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(okButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(cancelButton, gridBagConstraints);

        // Packed once here; createJnlpFile and test() pack again before showing the frame.
        pack();
    }

    /**
     * Any caret change in the file name recomputes the derived HREF.
     */
    private void fileNameCaretUpdate(final CaretEvent evt) {
        update();
    }

    /**
     * Any caret change in NMROOT recomputes HREF and CODEBASE.
     */
    private void nmrootCaretUpdate(final CaretEvent evt) {
        update();
    }

    private void filesArbitraryActionPerformed(final ActionEvent evt) {
        update();
    }

    private void filesRelativeActionPerformed(final ActionEvent evt) {
        update();
    }

    /**
     * Toggles only the template controls; the template choice does not affect any URL, so a full
     * update() is not needed.
     */
    private void saveTemplateActionPerformed(final ActionEvent evt) {
        templateName.setEnabled(saveTemplate.isSelected());
        browseTemplateName.setEnabled(saveTemplate.isSelected());
    }

    private void okButtonActionPerformed(final ActionEvent evt) {
        // Runs update() first so the derived URLs match the latest field contents before they are
        // read.
        update();
        final String fname = fileName.getText().trim();
        // A null template name means that no template is written and no template overwrite check
        // is done.
        final String tname = saveTemplate.isSelected() ? templateName.getText().trim() : null;

        // Any answer other than OK, including closing the confirmation dialog, aborts and leaves
        // the form open for changes.
        if (new File(fname).exists()) {
            final int status = JOptionPane.showConfirmDialog(this, "File " + fname + " exists and will be overwritten.", "File Exists", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (status != JOptionPane.OK_OPTION) {
                return;
            }
        }

        if ((tname != null) && new File(tname).exists()) {
            final int status = JOptionPane.showConfirmDialog(this, "File " + tname + " exists and will be overwritten.", "File Exists", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (status != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // Uses the same keys the constructor reads, so a saved template's table can refill this
        // form. USENATIVE is stored as the string "TRUE" or "FALSE".
        final Table table = new Table();
        table.put("COMMAND", command.getText().trim());
        table.put("OPTS", optionTrees.getText().trim());
        table.put("USENATIVE", useNativeLibs.isSelected() ? "TRUE" : "FALSE");
        table.put("JNLPHREF", jnlpHref.getText().trim());
        table.put("CODEBASE",  codebase.getText().trim());

        if (generator != null) {
            generator.writeJnlpFile(fname, tname, table);
        } else {
            System.out.println("fname=" + fname + "  tname=" + tname + "  table=" + table);
        }

        // The form is hidden and released only after the values have been handed off.
        setVisible(false);
        dispose();
    }

    /**
     * Shows an open dialog filtered to .jnlp files. Setting the chosen path fires the file name
     * caret listener, which refreshes the derived HREF; if the user cancels, the field is left
     * unchanged.
     */
    private void browseFileNameActionPerformed(final ActionEvent evt) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(makeFileFilter("JNLP Files", ".jnlp"));
        final int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            fileName.setText(chooser.getSelectedFile().toString());
        }
    }

    /**
     * Directories always pass the filter so the user can navigate. File names must end with ext
     * exactly, and the match is case-sensitive, so "APP.JNLP" is hidden by a ".jnlp" filter.
     */
    private static FileFilter makeFileFilter(final String name, final String ext) {
        return new FileFilter() {

            @Override
            public boolean accept(final File f) {
                return (f.isDirectory()) || f.getName().endsWith(ext);
            }

            @Override
            public String getDescription() {
                return name;
            }
        };
    }

    /**
     * Cancel is reported to the generator as a call with all three arguments null, and then the
     * frame is disposed.
     */
    private void cancelButtonActionPerformed(final ActionEvent evt) {
        update();
        if (generator != null) {
            generator.writeJnlpFile(null, null, null);
        } else {
            System.out.println("fname=" + null + "  tname=" + null + "  table=" + null);
        }
        setVisible(false);
        dispose();
    }

    /**
     * Same as the JNLP browse action, but filtered to .tbl table files and filling the template
     * name; it is reachable only while Save Template is checked.
     */
    private void browseTemplateNameActionPerformed(final ActionEvent evt) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(makeFileFilter("NeXtMidas Table Files", ".tbl"));
        final int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            templateName.setText(chooser.getSelectedFile().toString());
        }
    }

}
