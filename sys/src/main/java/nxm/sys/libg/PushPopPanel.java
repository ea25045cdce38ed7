/*
 * Wraps a MidasDisplay in a panel whose title bar holds an options button, the title and a
 * push/pop button. Every action looks up the display's MWindow and does nothing if there is none;
 * the X button calls pop(-1), the menu's Push calls pop(0), Pop calls pop(1), and each per-screen
 * entry calls pop(1, device).
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * This is an extendable JPanel holding a MidasDisplay that can be pushed into or popped out of its window.
 */

public class PushPopPanel extends javax.swing.JPanel {
    private JPopupMenu optionsMenu;
    private JMenuItem pushMenuItem;
    private JMenuItem popMenuItem;
    private MidasDisplay midasDisplay;
    private JPanel jPanel1;
    private JLabel titleLabel;
    private JButton pushPopButton;
    private JButton optionsButton;

    /**
     * initComponents must run first because it creates the display and the menu used below; the
     * display then takes the label's placeholder title.
     */
    public PushPopPanel() {
        initComponents();
        midasDisplay.setTitle(getTitle());

        // one "Pop to" menu entry per screen device
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // These entries follow Push and Pop in the menu; each listener keeps its own device, so an
        // entry always pops to that screen.
        for (final GraphicsDevice d : devices) {
            JMenuItem menuItem = new JMenuItem();
            menuItem.setText("  Pop to " + d.getIDstring());
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    MWindow mw = midasDisplay.getMWindow();
                    if (mw != null)
                        mw.pop(1, d);
                }
            });
            optionsMenu.add(menuItem);
        }
    }

    public MidasDisplay getMidasDisplay() {
        return midasDisplay;
    }

    /**
     * sets the title shown on the panel and on its display
     */
    public void setTitle(String t) {
        // Label and display are updated together, which keeps getTitle, read from the label,
        // matching the display.
        titleLabel.setText(t);
        midasDisplay.setTitle(t);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        optionsMenu = new JPopupMenu();
        pushMenuItem = new JMenuItem();
        popMenuItem = new JMenuItem();
        midasDisplay = new MidasDisplay();
        jPanel1 = new JPanel();
        titleLabel = new JLabel();
        pushPopButton = new JButton();
        optionsButton = new JButton();

        pushMenuItem.setText("Push");
        pushMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pushMenuItemActionPerformed(evt);
            }
        });

        optionsMenu.add(pushMenuItem);

        popMenuItem.setText("Pop");
        popMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                popMenuItemActionPerformed(evt);
            }
        });

        optionsMenu.add(popMenuItem);

        setLayout(new BorderLayout());

        midasDisplay.setBorder(BorderFactory.createEtchedBorder());
        add(midasDisplay, BorderLayout.CENTER);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jPanel1.setLayout(new BorderLayout());

        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        titleLabel.setText("  ----  TITLE  ----  ");
        titleLabel.setHorizontalTextPosition(JLabel.CENTER);
        titleLabel.setVerticalTextPosition(JLabel.BOTTOM);
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                titleLabelMousePressed(evt);
            }
        });

        jPanel1.add(titleLabel, BorderLayout.CENTER);

        // Both title-bar buttons are drawn as bare text, with no border or fill, and cannot take
        // focus.
        pushPopButton.setText("X");
        pushPopButton.setToolTipText("Push/Pop");
        pushPopButton.setBorderPainted(false);
        pushPopButton.setContentAreaFilled(false);
        pushPopButton.setFocusable(false);
        pushPopButton.setHorizontalTextPosition(JButton.CENTER);
        pushPopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pushPopButtonActionPerformed(evt);
            }
        });

        jPanel1.add(pushPopButton, BorderLayout.EAST);

        optionsButton.setText("V");
        optionsButton.setToolTipText("Options");
        optionsButton.setBorderPainted(false);
        optionsButton.setContentAreaFilled(false);
        optionsButton.setFocusable(false);
        optionsButton.setHorizontalTextPosition(JButton.CENTER);
        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                optionsButtonActionPerformed(evt);
            }
        });

        jPanel1.add(optionsButton, BorderLayout.WEST);

        add(jPanel1, BorderLayout.NORTH);

    }

    private void pushPopButtonActionPerformed(ActionEvent evt) {
        MWindow mw = midasDisplay.getMWindow();
        if (mw != null)
            mw.pop(-1);
    }

    private void optionsButtonActionPerformed(ActionEvent evt) {
        // The menu is shown at the button's corner and then moved to just below the button in
        // screen coordinates.
        optionsMenu.show(optionsButton, 0, 0);
        Point p = optionsButton.getLocationOnScreen();
        optionsMenu.setLocation(p.x, p.y + optionsButton.getHeight());

        MWindow mw = midasDisplay.getMWindow();
        if (mw != null) {
            boolean popped = mw.isPopped();
            // Enable states are left as they were when there is no window; otherwise Push is
            // enabled only while popped, and Pop and every per-screen entry only while not popped.
            for (Component c : optionsMenu.getComponents())
                if (c instanceof JMenuItem) {
                    JMenuItem jmi = (JMenuItem) c;
                    if (jmi == pushMenuItem)
                        jmi.setEnabled(popped);
                    else
                        jmi.setEnabled(!popped);
                }
        }

    }

    private void pushMenuItemActionPerformed(ActionEvent evt) {
        MWindow mw = midasDisplay.getMWindow();
        if (mw != null)
            mw.pop(0);
    }

    private void popMenuItemActionPerformed(ActionEvent evt) {
        MWindow mw = midasDisplay.getMWindow();
        if (mw != null)
            mw.pop(1);
    }

    private void titleLabelMousePressed(MouseEvent evt) {
    }
}
