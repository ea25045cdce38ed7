package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/**
 * Implements javax.swing based Frame.
 */
public class MJFrame extends JFrame implements MJFrameModSwap {
  private static final long serialVersionUID = 2012021010311L;
  /**
   * Used by writeObject and readObject, so any attempt to serialize or deserialize a frame fails
   * with this message.
   */
  @InternalUseOnly
  public static final String UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE = "nxm.sys.libg.MJFrame does NOT currently support Java Serialization";

  /**
   * Window associated with this frame.
   */
  transient MWindow  MW;

  /**
   * Components' bounds.
   */
  private transient MBox pos, fpos;

  /**
   * Content Panel insets.
   */
  public static Insets insets;

  /**
   * Creates a new JFrame object using the default display.
   *
   * @param name title of the frame
   * @param pos  size of the frame as an MBox object
   */
  public MJFrame(final String name, final MBox pos) { this(name, pos, (String) null); }

  /**
   * Creates a new JFrame object on the specified display.
   *
   * @param name    title of the frame
   * @param pos     size of the frame as an MBox object
   * @param display X11 display specifications (may be null)
   */
  public MJFrame(final String name, final MBox pos, final String display) {
    // The display string is a screen device index. null selects the default screen.
    this(name, pos, getDisplay(display));
  }

  /**
   * Frame constructor for display specification.  Display can be an existing GraphicsConfiguration.
   *
   * @param name  title of the frame
   * @param pos   size of the frame as an MBox object
   * @param gconf Graphics configuration of desired frame (may be null)
   */
  public MJFrame(final String name, final MBox pos, final GraphicsConfiguration gconf) {
    super(name, gconf);

    setupFrame(pos, name);
  }

  /**
   * Setup frame.
   *
   * @param pos  size/shape/position box
   * @param name frame .. and possibly, icon name
   */
  private void setupFrame(final MBox pos, final String name) {
    this.pos = pos;

    // RepaintManager.currentManager returns the shared manager, so turning off double buffering
    // here affects every component that uses it, not only this frame.
    if (!Theme.getOption(32)) {
      RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
    }

    if (Theme.graphicsDelay > 0) Time.pause(Theme.graphicsDelay);
    setBackground(Color.black);
    setForeground(Color.white);
    // The frame receives its own window and component events through the handlers below.
    addWindowListener(this);
    addComponentListener(this);
    setBounds(pos);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);	// Closing is reported through windowClosing
  }

  /**
   * Sets the position of this frame.
   *
   * @param pos position to be set (adjusts with window insets)
   */
  public void setBounds(final MBox pos) {
    // Works on a new box so the caller's pos keeps describing the content area. With pos
    // 100,100,400x300 and insets top 25, left 5, right 5, bottom 5, the frame gets 95,75,410x330.
    fpos = new MBox(pos);
    // Until the first windowOpened, insets is null, so the frame takes exactly the content box.
    if (insets != null) {
      fpos.x -= insets.left;
      fpos.y -= insets.top;
      fpos.w += insets.left + insets.right;
      fpos.h += insets.top + insets.bottom;
    }
    super.setBounds(fpos.x, fpos.y, fpos.w, fpos.h);
  }

  /**
   * Returns the "full" position information of this frame.
   *
   * @return MBox object pertaining to this frame
   */
  public MBox getFullBounds() { return fpos; }

  /**
   * Resizes content panel to whatever frame size is.
   */
  public void resizePanel() {
    // Runs later. MW is checked inside because it can change before then. The panel sits at the
    // inset offset with the content size.
    GraphicsUtil.invokeLater(() -> {
      if (MW == null) return;
      if (MW.panel != null) {
        if (insets == null) {
          MW.panel.setBounds(0, 0, pos.w, pos.h);
        } else {
          MW.panel.setBounds(insets.left, insets.top, pos.w, pos.h);
        }
      }
    });
  }

  /**
   * Gets the size attribute of the MJFrame object.
   *
   * @return size window size
   */
  public Dimension getSize() {
    final Dimension d = super.getSize();
    if (insets == null) return d;
    return new Dimension(d.width - insets.left - insets.right, d.height - insets.top - insets.bottom);
  }

  /**
   * Sets an option visible/invisible on the screen.
   *
   * @param mode status: -3=hide, -1=iconize, 0=normal, 1=focused, 2=maximize
   */
  public void display(final int mode) {
    // Any mode of 0 or more shows the frame. Mode 0 shows it and sends it to the back. -1
    // iconifies without showing, and values such as -2 do nothing.
    if (mode >= 0) setVisible(true);
    if (mode == -3) setVisible(false);
    if (mode == 1) {
      setExtendedState(Frame.NORMAL);
      setState(Frame.NORMAL);
      toFront();
    }
    if (mode == 0) toBack();
    if (mode == -1) setState(Frame.ICONIFIED);
    if (mode == 2) {
      setExtendedState(Frame.MAXIMIZED_BOTH);
      setState(Frame.NORMAL);
      toFront();
    }
  }

  /**
   * Processess user interface activity.
   *
   * @param name   name of process to generate event
   * @param info   info option
   * @param object object providing information
   */
  private void process(final String name, final int info, final Object object) {
    // Events are dropped when no MWindow is attached.
    if (MW != null) MW.process(name, info, object);
  }

  /**
   * Associates a panel to the frame.
   *
   * @param mw {@link MWindow} object parent to this frame
   */
  public void setMWindow(final MWindow mw) {
    MW = mw;
  }

  public MWindow getMWindow() {
	  return MW;
  }

  /**
   * Tracks moved component, processing events relative to main window content panel.
   *
   * @param cevent event to be processed
   */
  public void componentMoved(final ComponentEvent cevent) {
    // MW.pos tracks the content origin, which is the frame location plus the insets. It is skipped
    // until the insets are known.
    if (MW == null || insets == null) return;
    final Point p = getLocation();
    MW.pos.x = p.x + insets.left;
    MW.pos.y = p.y + insets.top;
  }

  /**
   * Resizes panel in line with frame.
   *
   * @param cevent event to be processed
   */
  public void componentResized(final ComponentEvent cevent) {
    if (MW == null) return;
    GraphicsUtil.invokeLater(() -> {
      if (MW.panel != null) {
        MW.panel.setSize(getSize());
      }
    });
  }

  /**
   * Processes component shown event.
   *
   * @param cevent event to be processed
   */
  public void componentShown(final ComponentEvent cevent) {
  }

  /**
   * Processes component hidden event.
   *
   * @param cevent event to be processed
   */
  public void componentHidden(final ComponentEvent cevent) {
  }

  /**
   * Notify any listening process that this window is now open.
   *
   * @param wevent event to be acted on
   */
  public void windowOpened(final WindowEvent wevent) {
    // The insets are static, so the frame opened most recently sets them for every MJFrame. Bounds
    // are then reapplied so the content area matches pos.
    insets = getInsets();
    // Set frame bounds and place children accordingly.
    setBounds(pos);
    process("WINDOW", 1, "OPENED");
  }

  /**
   * Handles window activated event.
   *
   * @param wevent event to be processed
   */
  public void windowActivated(final WindowEvent wevent) {
  }

  /**
   * Handles window deactivated event.
   *
   * @param wevent event to be processed
   */
  public void windowDeactivated(final WindowEvent wevent) {
  }

  /**
   * Notify any listening process that this window is now iconized.
   *
   * @param wevent event to be acted on
   */
  public void windowIconified(final WindowEvent wevent) {
    process("WINDOW", -1, "ICONIFIED");
  }

  /**
   * Notify any listening process that this window is no longer iconized.
   *
   * @param wevent event to be acted on
   */
  public void windowDeiconified(final WindowEvent wevent) {
    process("WINDOW", 1, "DEICONIFIED");
  }

  /**
   * Notify any listening process that this window is now a closing (but not necessarily closed) window.
   *
   * @param wevent event to be acted on
   */
  public void windowClosing(final WindowEvent wevent) {
    // The close operation is DO_NOTHING, so the frame stays open until a listener acts on this
    // event.
    process("WINDOW", 0, "CLOSING");
  }

  /**
   * Handles window closed event.
   *
   * @param wevent event to be acted on
   */
  public void windowClosed(final WindowEvent wevent) {
  }

  /**
   * Gets graphics configuration associated with display.
   *
   * @param display screen device index, or null for the default
   * @return current Graphics Configuration associated
   */
  public static final GraphicsConfiguration getDisplay(final String display) {
    GraphicsConfiguration gconf = null;

    if (display != null) {
      try {
        // "1" selects the second screen device, always with its first configuration. A non-numeric
        // string only logs a warning and falls back to the default screen. An index outside the
        // device range does the same.
        int device = Integer.parseInt(display);
        int config = 0;			 // First configuration of the device
        gconf =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[device].getConfigurations()[config];
      } catch (final HeadlessException exception) {
        Shell.warning("Unable to connect to display '" + display + "':" + exception);
      } catch (final NumberFormatException exception) {
        Shell.warning("Unable to connect to display '" + display + "':" + exception);
      } catch (final ArrayIndexOutOfBoundsException exception) {
        Shell.warning("Unable to connect to display '" + display + "':" + exception);
      }
    }
    return gconf;
  }

  /**
   * Explicit, throwing, serialization guard.
   *
   * @param oos stream to be written on
   */
  private void writeObject(ObjectOutputStream oos)
      throws IOException {
    throw new UnsupportedOperationException(UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE);
  }

  /**
   * Explicit, throwing, serialization guard.
   *
   * @param ois stream to be read from
   */
  private void readObject(ObjectInputStream ois)
      throws IOException, ClassNotFoundException {
    throw new UnsupportedOperationException(UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE);
  }
}
