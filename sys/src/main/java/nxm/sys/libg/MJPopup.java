/*
 * Builds Swing option-pane dialogs that ask for a confirmation, a button choice, text, a password,
 * a login, a list choice, a check-box mask, a color or a file, and turns the answer into a string
 * or object. Static create methods wrap the message in a JOptionPane and keep its dialog together
 * with an optional HasValue panel that supplies the typed value. The show methods create a popup,
 * display it with both blocking flags and convert the result. display sizes and places the dialog,
 * then shows it either on the calling thread or on a helper thread, polling isDone when the caller
 * must wait for a dialog that is not modal. getInfoValue then maps the pane's chosen value to an
 * info code, a value and a cancel code, which getInfo, getValue and getCancel expose.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class MJPopup
{
  /**
   * When true, the full create method prints its arguments to standard output; the flag is static,
   * so it affects every popup.
   */
  private static boolean DEBUG = false;
  /**
   * createAlert passes this as the option list, so the pane gets an empty option array instead of
   * a null one, which would mean default buttons.
   */
  private static final String[] NO_BUTTONS = new String[0];
  /**
   * Cancel code meaning no cancel. getInfoValue and getCancel compare these codes by reference, so
   * only these boxed instances may be stored as the cancel code.
   */
  private static final Integer ZERO = 0;
  /**
   * Cancel code used when the pane's value is null or a standard button other than OK/YES or NO
   * was pressed.
   */
  private static final Integer USER_CANCEL = -1;
  /**
   * Cancel code used when cancel() was called or no button has been pressed yet.
   */
  private static final Integer FORCE_CANCEL = -2;

  /**
   * Separator for default mask lists; both commas and bars split, e.g. "a,b|c" gives three parts.
   */
  private static final Pattern SEP_REGEX = Pattern.compile("[,|]");
  /**
   * setDialogPosition checks this by identity; null means centring on the parent, or on the screen
   * when there is no parent.
   */
  public static final int[] POSITION_CENTER = null;
  /**
   * setDialogPosition matches this exact instance by reference; any other zero-length array fails
   * the length test and throws.
   */
  public static final int[] POSITION_MOUSE = new int[0];
  /**
   * Names of the blocking flags, in the order of their bit values (Macro 0x01, Mouse 0x02).
   */
  public static final String blockingOptionsList = "Macro,Mouse";
  /**
   * Bit flags that are combined with OR and passed to display; the private no-argument display
   * uses both.
   */
  public static final int BLOCK_MACRO = 0x01;
  public static final int BLOCK_MOUSE = 0x02;

  /**
   * The component that is centred on and that positions are relative to; null means the screen.
   */
  private Component parent;
  private JOptionPane optionPane;
  private JDialog dialogBox;
  /**
   * Panel that supplies the value and info when OK is pressed; null for plain button popups.
   */
  private HasValue valuator;
  /**
   * Set only by cancel(); once set, isDone is true and the answer reads as a forced cancel.
   */
  private boolean cancel;
  private int blocking;
  /**
   * Static, so every pane created afterwards wraps long message lines at this many characters.
   */
  private static int popWidth = 80;

  /**
   * This overload only stores the shared wrap width. The instance has no pane or dialog, so isDone
   * returns true and its getters report a user cancel.
   */
  public MJPopup(int popWidth) {
    MJPopup.popWidth = popWidth;
  }

  /**
   * Used only by the create method that builds the pane and dialog.
   */
  private MJPopup(Component parent, JOptionPane optionPane, JDialog dialogBox, HasValue valuator) {
    this.parent = parent;
    this.optionPane = optionPane;
    this.dialogBox = dialogBox;
    this.valuator = valuator;
  }

  /**
   * True for both user and forced cancels, because any non-ZERO cancel code is stored as a
   * different instance.
   */
  public boolean getCancel() {
    Object[] val = getInfoValue();
    return val[2] != ZERO;
  }

  /**
   * Info is the cancel code on cancel, the 1-based position of a custom option, the panel's info
   * after OK, or 0 otherwise.
   */
  public int getInfo() {
    Object[] infoValue = getInfoValue();
    return (Integer) infoValue[0];
  }

  /**
   * The value is "CANCEL" on any cancel; otherwise it is the button text, the chosen option's text
   * or the panel's value.
   */
  public Object getValue() {
    Object[] infoValue = getInfoValue();
    return infoValue[1];
  }

  /**
   * After this the pane is gone, so the getters read a null value and report a cancel.
   */
  public void dispose() {
    if (dialogBox != null) {
      dialogBox.dispose();
      dialogBox = null;
    }
    optionPane = null;
  }

  /**
   * Decides whether button 0 is reported as "YES" or as "OK".
   */
  private boolean isYesNo() {
    int type = optionPane.getOptionType();
    return type == JOptionPane.YES_NO_OPTION || type == JOptionPane.YES_NO_CANCEL_OPTION;
  }

  /**
   * Reads the pane on every call, so the result can change while the dialog is open; nothing is
   * cached.
   */
  private Object[] getInfoValue() {
    // A disposed popup or one without a pane is read as a null value.
    Object value = (optionPane == null) ? null : optionPane.getValue();
    Object input = null;
    Integer info = ZERO;
    Integer cancl = ZERO;

    // cancel() takes priority over any answer. UNINITIALIZED_VALUE means no button has been
    // pressed yet, for example when the answer is read while a non-blocking popup is still open.
    if (cancel || value == JOptionPane.UNINITIALIZED_VALUE) {
      cancl = FORCE_CANCEL;
    } else if (value == null) {
      // A pane whose value was cleared to null counts as a user cancel.
      cancl = USER_CANCEL;
    } else {
      int type = optionPane.getOptionType();
      info = ZERO;
      // For custom options this text of the chosen option becomes the answer; the numeric branch
      // below replaces it in every case.
      input = value.toString();

      // Standard option types store the pressed button as an Integer: 0 for OK/YES, 1 for NO, 2
      // for CANCEL and -1 for CLOSED. CANCEL and CLOSED therefore both reach the last branch and
      // count as a user cancel.
      if (value instanceof Number) {
        int button = ((Number) value).intValue();

        // With a value panel, OK takes info and value from the panel; a ChoicePanel with its
        // second entry selected gives info 2 and that entry as the value.
        if (button == 0 && valuator != null) {
          info = valuator.getInfo();
          input = valuator.getValue();
        } else if (button == 0) {
          input = isYesNo() ? "YES" : "OK";
        } else if (button == 1) {
          input = "NO";
        } else {
          cancl = USER_CANCEL;
        }
      } else {
        // Custom options leave the chosen option object as the value and are matched by identity,
        // stopping at the first match. Choosing the third of {A,B,C} gives info 3 and the answer
        // "C".
        Object[] options = optionPane.getOptions();
        info = null;
        for (int i = 0; i < options.length && info == null; i++) {
          if (options[i] == value) info = i + 1;
        }
      }
    }
    // Any cancel replaces info with the cancel code (-1 or -2) and the value with "CANCEL".
    if (cancl != ZERO) {
      info = cancl;
      input = "CANCEL";
    }
    // The layout is {info, value, cancel code}, and callers read the array by position.
    return new Object[]{info, input, cancl};
  }

  /**
   * True once cancel() was called, once the pane holds a value other than UNINITIALIZED_VALUE, or
   * when there is no pane.
   */
  public boolean isDone() {
    boolean uninit = (optionPane != null) && (optionPane.getValue() == JOptionPane.UNINITIALIZED_VALUE);
    return cancel || !uninit;
  }

  /**
   * Only sets the flag and does not close the dialog. A display loop that is waiting sees isDone
   * and returns, and the answer reads as a forced cancel.
   */
  public void cancel() {
    cancel = true;
  }

  /**
   * Used by every show method: it blocks with both flags and returns the answer, or null on any
   * kind of cancel.
   */
  private Object display() {
    display(BLOCK_MACRO | BLOCK_MOUSE);
    Object[] val = getInfoValue();
    return (val[2] == ZERO) ? val[1] : null;
  }

  public void display(int blocking) {
    display(blocking, POSITION_CENTER);
  }

  /**
   * position is POSITION_CENTER, POSITION_MOUSE, {x,y} or {x,y,w,h}; any other array makes
   * setDialogPosition throw.
   */
  public void display(int blocking, int[] position) {
    display(null, blocking, position);
  }

  public void display(MWindow mw, int blocking, int[] position) {
    display(mw, null, null, blocking, position);
  }

  /**
   * BLOCK_MOUSE makes the dialog modal; BLOCK_MACRO makes the calling thread wait until the popup
   * is done. Without BLOCK_MACRO the dialog is shown from a separate thread and this call returns
   * at once.
   */
  private void display(MWindow mw, MessageHandler msgHandler, String msgName, int blocking, int[] position) {
    boolean modal = (blocking & BLOCK_MOUSE) != 0;
    boolean block = (blocking & BLOCK_MACRO) != 0;

    // The dialog is sized and placed before it is shown, because a modal setVisible does not
    // return until the dialog closes.
    setDialogPosition(position, mw);
    dialogBox.setModal(modal);
    // With both flags, setVisible itself blocks until the answer arrives. Without BLOCK_MACRO, a
    // new MJPopupThread calls setVisible, so a modal dialog blocks that thread and not the caller.
    if (block) dialogBox.setVisible(true);
    else new MJPopupThread(msgHandler, msgName).start();
    // setVisible returns at once for a dialog that is not modal, so the answer is waited for here.
    while (block && !modal && !isDone()) Time.sleep(0.1);
  }

  /**
   * Builds a Message named msgName that carries getInfo and getValue and hands it to the handler;
   * without a handler nothing happens.
   */
  private void sendMessage(MessageHandler msgHandler, String msgName) {
    if (msgHandler != null) {
      Message msg = new Message(msgName, getInfo(), getValue());
      msgHandler.processMessage(msg);
    }
  }

  /**
   * Returns the parent's bounds, or, with no parent, the screen area that windows may use as
   * reported by getMaximumWindowBounds.
   */
  private static Rectangle getBounds(Component parent) {
    Rectangle parentBounds;
    if (parent != null) parentBounds = parent.getBounds();
    else {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      parentBounds = env.getMaximumWindowBounds();
    }
    return parentBounds;
  }

  /**
   * isShowing is checked first because getLocationOnScreen throws for a component that is not on
   * screen. A parent at (100,50) sized 400x300 gives the centre (300,200).
   */
  private static Point getCenterPoint(Component parent) {
    Point centerPoint;
    if (parent != null && parent.isShowing()) {
      Rectangle parentBounds = parent.getBounds();
      centerPoint = parent.getLocationOnScreen();
      centerPoint.x += parentBounds.width / 2;
      centerPoint.y += parentBounds.height / 2;
    } else {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      centerPoint = env.getCenterPoint();
    }
    return centerPoint;
  }

  /**
   * Without a parent, only half the usable screen is allowed; getMaxSize(parent, scale) still
   * enforces at least 400x200.
   */
  private static Dimension getMaxSize(Component parent) {
    double scaleFact = (parent != null) ? 1.0 : 0.5;
    return getMaxSize(parent, scaleFact);
  }

  private static Dimension getAbsSize(Component parent) {
    return getMaxSize(parent, 1.0);
  }

  /**
   * The parent's or the screen's size is scaled and then floored at 400x200. With no parent, a
   * 1920x1040 area at scale 0.5 gives 960x520, and a 300x150 parent at scale 1.0 gives 400x200.
   */
  private static Dimension getMaxSize(Component parent, double scaleFact) {
    Rectangle parentBounds = getBounds(parent);
    int maxWidth = Math.max(400, (int) (scaleFact * parentBounds.getWidth()));
    int maxHeight = Math.max(200, (int) (scaleFact * parentBounds.getHeight()));
    return new Dimension(maxWidth, maxHeight);
  }

  /**
   * Finds a column count for a grid of equal cells that are 1.5 times the given width and height.
   * It tries 1, 2, 3, ... columns, taking the first that fits the height unless the width
   * overflows first.
   */
  private static int findColCount(int count, int width, int height, Dimension maxSize, Dimension absSize) {
    int stdWidth = (int) (1.5F * width);
    int stdHeight = (int) (1.5F * height);
    int columns = -1;
    // Runs until a count is accepted. Once cols exceeds count, totHeight is 0, so either the
    // height test or the width test ends the loop.
    for (int cols = 1; columns <= 0; cols++) {
      // Rows needed for this column count, rounded up; 10 items in 3 columns need 4 rows.
      int rows = (count + cols - 1) / cols;
      int totWidth = stdWidth * (count / rows);
      int totHeight = stdHeight * (count / cols);
      // Example: 10 items with cells of 100x20, so 150x30 in the grid, and a limit of 400x200. One
      // column gives a height of 300, which is too high; two columns give a width of 300 and a
      // height of 150, so the result is 2.
      if (totWidth > maxSize.width) {
        // When the width overflows, the search restarts from one column against absSize. That
        // inner call passes null, so it accepts its first overflowing count instead of recursing
        // again.
        if (absSize != null) columns = findColCount(count, width, height, absSize, null);
        else columns = cols;
      } else if (totHeight <= maxSize.height) columns = cols;
    }
    return columns;
  }

  /**
   * Sets the dialog bounds from the position rule. Automatic placement is centred and clamped to
   * the screen, while manual {x,y[,w,h]} placement is used unclamped.
   */
  private void setDialogPosition(int[] position, MWindow mw) {
    Rectangle scrBounds = getBounds(parent);
    Point centerPoint = getCenterPoint(parent);
    Dimension size = dialogBox.getSize();
    boolean manual = false;
    // x and y start at -1 as markers meaning "not set", and w and h start at the dialog's current
    // size.
    int x = -1, y = -1, w = dialogBox.getWidth(), h = dialogBox.getHeight();

    // Positions are relative to the parent's screen location, which needs a showing parent because
    // getLocationOnScreen throws otherwise; any array other than the three forms throws
    // MidasException.
    if (position == POSITION_CENTER) { /* center at location of parent */ }
    else if (position == POSITION_MOUSE) { /* center at mouse */ centerPoint = getMousePosition(mw); }
    else if (position.length == 2 || position.length == 4) {
      /* position as {x,y} or {x,y,w,h} relative to parent */
      Point los = (parent == null) ? new Point(0, 0) : parent.getLocationOnScreen();
      // Manual placement skips the screen clamping below.
      manual = true;
      x = position[0] + los.x;
      y = position[1] + los.y;
      if (position.length == 4) {
        w = position[2];
        h = position[3];
      }
    } else throw new MidasException("MJPopup: Illegal dialog position, expected POSITION_CENTER, POSITION_MOUSE, {x,y}, or {x,y,w,h} but got " + Arrays.toString(position));

    // For centred placement x and y are still -1, so the box is centred on centerPoint; a manual x
    // or y that comes out negative is centred too. With centre (960,540) and size 300x200, the
    // dialog gets (810,440).
    if (x < 0) x = centerPoint.x - (w / 2);
    if (y < 0) y = centerPoint.y - (h / 2);
    // Automatic placement first cuts the size to the screen and then shifts the box inside it;
    // x=1800 with w=300 on a screen 1920 wide from x=0 moves to 1620.
    if (!manual) {
      Rectangle screen = getBounds(null); /* always the screen! */
      int maxX = screen.x + screen.width;
      int maxY = screen.y + screen.height;

      w = Math.min(w, screen.width);
      h = Math.min(h, screen.height);
      if (x < screen.x) x = screen.x;
      else if (x + w > maxX) x = maxX - w;
      if (y < screen.y) y = screen.y;
      else if (y + h > maxY) y = maxY - h;
    }
    dialogBox.setBounds(x, y, w, h);
  }

  /**
   * MouseInfo.getPointerInfo returns null when no pointer is available, and the screen centre is
   * used then.
   */
  private static Point getMousePosition(MWindow mw) {
    PointerInfo pointerInfo = MouseInfo.getPointerInfo();
    return (pointerInfo == null) ? getCenterPoint(null) : pointerInfo.getLocation();
  }

  /**
   * A value panel always gets OK/Cancel buttons and no custom options, so getInfoValue sees button
   * 0 on OK.
   */
  private static MJPopup create(Component parent, String title, int messageType, HasValue valuator) {
    return create(parent, title, messageType, valuator, null, JOptionPane.OK_CANCEL_OPTION);
  }

  /**
   * With a non-null options array, the pane shows those objects as buttons and reports the chosen
   * object, not an index.
   */
  private static MJPopup create(Component parent, String title, int messageType, Object message, Object[] options) {
    return create(parent, title, messageType, message, options, JOptionPane.OK_CANCEL_OPTION);
  }

  private static MJPopup create(Component parent, String title, int messageType, Object message, int optionType) {
    return create(parent, title, messageType, message, null, optionType);
  }

  /**
   * All factories end here; a message that implements HasValue becomes the valuator that answers
   * for the OK button.
   */
  private static MJPopup create(Component parent, String title, int messageType, Object message, Object[] options, int optionType) {
    HasValue valuator = null;
    Icon icon = null;
    Object initialValue = null;

    if (message instanceof HasValue) valuator = (HasValue) message;
    if (DEBUG) {
      System.out.println("MJPopup.create");
      System.out.println("  parent       = " + parent);
      System.out.println("  message      = " + message);
      System.out.println("  messageType  = " + messageType);
      System.out.println("  optionType   = " + optionType);
      System.out.println("  icon         = " + icon);
      System.out.println("  options      = " + options);
      System.out.println("  initialValue = " + initialValue);
      System.out.println("  valuator     = " + valuator);
    }

    // getMaxCharactersPerLineCount tells the pane where to wrap long message strings; it reads the
    // static popWidth.
    JOptionPane optionPane = new JOptionPane(message, messageType, optionType, icon, options, initialValue) {
      public int getMaxCharactersPerLineCount() {
        return popWidth;
      }
    };
    // No built-in input field is shown; text input comes from the value panels.
    optionPane.setWantsInput(false);

    JDialog dialogBox = optionPane.createDialog(parent, title);
    dialogBox.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialogBox.setResizable(true);

    // Widens the dialog so the title fits, using the text width plus 75 pixels but never less than
    // the preferred width; a title 200 pixels wide gives at least 275.
    if (dialogBox.getTitle() != null) {
      FontMetrics fm = dialogBox.getFontMetrics(dialogBox.getFont());
      int width = fm.stringWidth(dialogBox.getTitle()) + 75;
      width = Math.max(width, dialogBox.getPreferredSize().width);
      dialogBox.setSize(new Dimension(width, dialogBox.getPreferredSize().height));
    }
    return new MJPopup(parent, optionPane, dialogBox, valuator);
  }

  private static final String toString(Object obj, String def) {
    return (obj == null) ? def : obj.toString();
  }

  private static final String toString(Object obj) {
    return (obj == null) ? null : obj.toString();
  }

  /**
   * Splits at commas and bars, optionally after upper-casing; "a,B|c" with upcase gives
   * {"A","B","C"}. A null object is treated as an empty string.
   */
  private static final String[] toStringArray(Object obj, boolean upcase) {
    String str = toString(obj, "");
    if (upcase) str = str.toUpperCase();
    return SEP_REGEX.split(str);
  }

  public static MJPopup createYesNo(Component parent, String title, int messageType, Object message) {
    return create(parent, title, messageType, message, JOptionPane.YES_NO_OPTION);
  }

  public static MJPopup createYesNoCancel(Component parent, String title, int messageType, Object message) {
    return create(parent, title, messageType, message, JOptionPane.YES_NO_CANCEL_OPTION);
  }

  /**
   * DEFAULT_OPTION shows a single OK button, which is reported as "OK".
   */
  public static MJPopup createOk(Component parent, String title, int messageType, Object message) {
    return create(parent, title, messageType, message, JOptionPane.DEFAULT_OPTION);
  }

  public static MJPopup createOkCancel(Component parent, String title, int messageType, Object message) {
    return create(parent, title, messageType, message, JOptionPane.OK_CANCEL_OPTION);
  }

  public static MJPopup createButtons(Component parent, String title, int messageType, Object message, Object[] choices) {
    return create(parent, title, messageType, message, choices);
  }

  public static MJPopup createAlert(Component parent, String title, int messageType, Object message) {
    return createButtons(parent, title, messageType, message, NO_BUTTONS);
  }

  public static MJPopup createText(Component parent, String title, int messageType, Object message, Object defValue) {
    return create(parent, title, messageType, new TextPanel(null, message, defValue, false));
  }

  public static MJPopup createPassword(Component parent, String title, int messageType, Object message, Object defValue) {
    return create(parent, title, messageType, new TextPanel(null, message, defValue, true));
  }

  public static MJPopup createLogin(Component parent, String title, int messageType, Object message, Object defValue) {
    return create(parent, title, messageType, new LoginPanel(null, message, defValue));
  }

  public static MJPopup createChoice(Component parent, String title, int messageType, Object message, Object choices[], Object defValue) {
    return create(parent, title, messageType, new ChoicePanel(null, message, choices, defValue));
  }

  public static MJPopup createMask(Component parent, String title, int messageType, Object message, Object choices[], Object defValue) {
    return createMask(parent, title, messageType, message, choices, defValue, false);
  }

  public static MJPopup createMask(Component parent, String title, int messageType, Object message, Object choices[], Object defValue, boolean outputArray) {
    // The grid is fitted first to the parent's maximum size, and the full screen is the fallback
    // when the checkboxes are too wide.
    return create(parent, title, messageType, new MaskPanel(null, message, choices, defValue, getMaxSize(parent), getAbsSize(null), outputArray));
  }

  public static MJPopup createIntMask(Component parent, String title, int messageType, Object message, Object choices[], Object defValue) {
    // Only the width limit is used; IntMaskPanel sizes its columns from it.
    int maxWidth = getMaxSize(parent).width;
    return create(parent, title, messageType, new IntMaskPanel(null, message, choices, defValue, maxWidth));
  }

  public static MJPopup createColor(Component parent, String title, int messageType, Object message, Object defValue) {
    return create(parent, title, messageType, new ColorPanel(null, message, defValue));
  }

  public static MJPopup createFile(Component parent, String title, int messageType, Object message, Object defValue) {
    return createFile(parent, title, messageType, message, defValue, null, null, null);
  }

  public static MJPopup createFile(Component parent, String title, int messageType, Object message, Object defValue, String filter, String auxList, String pathOpt) {
    return create(parent, title, messageType, new MJFileChooser(null, message, defValue, filter, auxList, pathOpt, null));
  }

  /**
   * The dialog body is built only from the parameters table.
   */
  @InternalUseOnly
  public static MJPopup createGroup(Component parent, String title, int messageType, Object message, Table parameters) {
    return create(parent, title, messageType, new GroupPanel(null, parameters));
  }

  /**
   * Each show method blocks until the user answers and returns null on any cancel. For the fixed
   * button types the answer is "YES", "NO" or "OK".
   */
  public static String showYesNo(Component parent, String title, int messageType, Object message) {
    return toString(createYesNo(parent, title, messageType, message).display());
  }

  public static String showYesNoCancel(Component parent, String title, int messageType, Object message) {
    return toString(createYesNoCancel(parent, title, messageType, message).display());
  }

  public static String showOk(Component parent, String title, int messageType, Object message) {
    return toString(createOk(parent, title, messageType, message).display());
  }

  public static String showOkCancel(Component parent, String title, int messageType, Object message) {
    return toString(createOkCancel(parent, title, messageType, message).display());
  }

  /**
   * The result is the chosen option's toString text, not the option object.
   */
  public static Object showButtons(Component parent, String title, int messageType, Object message, Object[] choices) {
    return createButtons(parent, title, messageType, message, choices).display();
  }

  public static String showText(Component parent, String title, int messageType, Object message, Object defValue) {
    return toString(createText(parent, title, messageType, message, defValue).display());
  }

  public static String showPassword(Component parent, String title, int messageType, Object message, Object defValue) {
    return toString(createPassword(parent, title, messageType, message, defValue).display());
  }

  /**
   * The "{USER=...,PASS=...}" text built by LoginPanel is handed to Convert.o2t.
   */
  public static Table showLogin(Component parent, String title, int messageType, Object message, Object defValue) {
    return Convert.o2t(createLogin(parent, title, messageType, message, defValue).display());
  }

  public static Object showChoice(Component parent, String title, int messageType, Object message, Object[] choices, Object defValue) {
    return createChoice(parent, title, messageType, message, choices, defValue).display();
  }

  public static String showMaskString(Component parent, String title, int messageType, Object message, Object[] choices, Object defValue) {
    return toString(createMask(parent, title, messageType, message, choices, defValue, false).display());
  }

  public static Object[] showMaskArray(Component parent, String title, int messageType, Object message, Object[] choices, Object defValue) {
    // The cast holds because outputArray is true, which makes MaskPanel return an Object[]; on
    // cancel the result is null.
    return (Object[]) createMask(parent, title, messageType, message, choices, defValue, true).display();
  }

  public static Color showColor(Component parent, String title, int messageType, Object message, Object defValue) {
    Object val = createColor(parent, title, messageType, message, defValue).display();
    // ColorPanel returns MColor text, which MColor.getColor turns back into a Color.
    return (val == null) ? null : MColor.getColor(val);
  }

  public static String showFile(Component parent, String title, int messageType, Object message, Object defValue) {
    return showFile(parent, title, messageType, message, defValue, null, null, null);
  }

  public static String showFile(Component parent, String title, int messageType, Object message, Object defValue, String filter, String auxList, String pathOpt) {
    return toString(createFile(parent, title, messageType, message, defValue, filter, auxList, pathOpt).display());
  }


 /**
  * Shows the dialog off the caller's thread so that a display without BLOCK_MACRO returns at once.
  */
 private class MJPopupThread extends Thread
  {

    private MessageHandler msgHandler = null;
    private String msgName = null;

    public MJPopupThread(MessageHandler msgHandler, String msgName) {
      // The thread name includes the dialog title, so the dialog must not have been disposed
      // before display is called.
      super("MJPopup: " + MJPopup.this.dialogBox.getTitle());
      this.msgHandler = msgHandler;
      // The message name defaults to "POPUP" when none is given.
      this.msgName = (msgName == null) ? "POPUP" : msgName;
    }

    public void run() {
      MJPopup.this.dialogBox.setVisible(true);
    }
  }

  // Base panel holding a named value
  private static abstract class ValuePanel extends JPanel implements HasValue
  {
    /**
     * Overrides Component.getName with the fixed name given at construction.
     */
    private String name;

    /**
     * A null name falls back to defName, such as "TEXT" or "MASK".
     */
    public ValuePanel(LayoutManager layout, String name, String defName) {
      super(layout);
      this.name = (name == null) ? defName : name;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return null;
    }

    public int getInfo() {
      return 0;
    }
  }

  // INPUT - Handle INPUT prompts
  // Currently it only deals with TEXT boxes
  private static class GroupPanel extends ValuePanel
  {
    /**
     * One valuator per key of the parameter table, kept in key order.
     */
    private HasValue[] valuators;

    /**
     * Each entry of the table is a sub-table whose TYPE, TITLE, OPTIONS and DEFAULTS are read and
     * passed to addValuator.
     */
    public GroupPanel(String name, Table tbl) {
      super(new GridLayout(0, 2), name, "GROUP");
      String[] keys = tbl.getKeys();
      valuators = new HasValue[keys.length];

      for (int i = 0; i < keys.length; i++) {
        Table params = tbl.getTable(keys[i]);
        String type = params.getS("TYPE");
        Object title = params.getO("TITLE");
        Object options = params.getO("OPTIONS");
        Object defaults = params.getO("DEFAULTS");
        addValuator(i, keys[i], type, title, options, defaults);
      }
    }

    /**
     * Prints its arguments and stores an empty TextPanel named by the key, whatever the type says.
     */
    private void addValuator(int index, String name, String type, Object title, Object options, Object defaults) {
      System.out.println("addValuator(" + type + ", " + title + ", " + options + ", " + defaults + ")");
      valuators[index] = new TextPanel(name, "", "", false);
    }

    /**
     * Returns a Table that maps each valuator's name to its current value.
     */
    public Object getValue() {
      Table values = new Table();
      for (int i = 0; i < valuators.length; i++) values.put(valuators[i].getName(), valuators[i].getValue());
      return values;
    }
  }

  // COLOR
  private static class ColorPanel extends ValuePanel
  {
    private JColorChooser input;

    /**
     * The default value is turned into the chooser's starting color by MColor.getColor.
     */
    public ColorPanel(String name, Object msg, Object defValue) {
      super(new BorderLayout(), name, "COLOR");
      input = new JColorChooser(MColor.getColor(defValue));
      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(input, BorderLayout.CENTER);
    }

    /**
     * A null color from the chooser falls back to black, so getValue and getInfo always have a
     * color to use.
     */
    private Color getColor() {
      Color color = input.getColor();
      return (color == null) ? Color.black : color;
    }

    public Object getValue() {
      return MColor.toString(getColor());
    }

    /**
     * Packed ARGB from Color.getRGB; opaque red gives 0xFFFF0000, which is negative as an int.
     */
    public int getInfo() {
      return getColor().getRGB();
    }
  }

  // CHOICE
  private static class ChoicePanel extends ValuePanel
  {
    private JComboBox input;

    public ChoicePanel(String name, Object msg, Object[] choices, Object defValue) {
      super(new BorderLayout(), name, "CHOICE");
      input = new JComboBox(choices);
      // The default entry is selected by setSelectedItem.
      input.setSelectedItem(defValue);
      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(input, BorderLayout.CENTER);
    }

    public Object getValue() {
      return input.getSelectedItem();
    }

    /**
     * 1-based position of the selection; with nothing selected, getSelectedIndex is -1, so info is
     * 0.
     */
    public int getInfo() {
      return input.getSelectedIndex() + 1;
    }
  }

  // MASK
  private static class MaskPanel extends ValuePanel
  {
    /**
     * Parallel to choices: checkbox i shows choices[i] and, when ticked, contributes choices[i] to
     * the value.
     */
    protected JCheckBox[] checkBoxes;
    protected Object[] choices;
    protected boolean outputArray;

    public MaskPanel(String name, Object msg, Object[] choices, Object defValue, Dimension maxSize, Dimension absSize, boolean outputArray) {
      super(new BorderLayout(), name, "MASK");
      this.choices = choices;
      this.checkBoxes = new JCheckBox[choices.length];
      this.outputArray = outputArray;

      int width = 0;
      int height = 0;
      // Defaults are upper-cased and split at commas and bars, and the choices are upper-cased
      // below, so the match ignores case.
      String[] defMask = MJPopup.toStringArray(defValue, true);
      // binarySearch needs a sorted array. With choices {Red,Green,Blue} and the default
      // "red|blue", Red and Blue start checked.
      Arrays.sort(defMask);

      for (int i = 0; i < checkBoxes.length; i++) {
        String option = choices[i].toString().toUpperCase();
        boolean checked = Arrays.binarySearch(defMask, option) >= 0;
        checkBoxes[i] = new JCheckBox(choices[i].toString(), checked);
        Dimension minSize = checkBoxes[i].getMinimumSize();
        width = Math.max(width, minSize.width);
        height = Math.max(height, minSize.height);
      }

      // The largest minimum checkbox size is the cell size for the column search.
      int cols = MJPopup.findColCount(checkBoxes.length, width, height, maxSize, absSize);
      JPanel panel = new JPanel(new GridLayout(0, cols));
      for (int i = 0; i < checkBoxes.length; i++) panel.add(checkBoxes[i]);
      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(panel, BorderLayout.CENTER);
    }

    /**
     * The selected choices are returned in choice order, not in the order they were ticked.
     */
    private Object[] getSelected() {
      ArrayList<Object> selected = new ArrayList<Object>();
      for (int i = 0; i < checkBoxes.length; i++) {
        if (checkBoxes[i].isSelected()) selected.add(choices[i]);
      }
      return selected.toArray();
    }

    /**
     * Returns an Object[] for showMaskArray, or else the selected choices joined with commas, such
     * as "Red,Blue".
     */
    public Object getValue() {
      Object[] selected = getSelected();
      return outputArray ? selected : StringUtil.join(selected, ",");
    }
  }

  // INT_MASK
  private static class IntMaskPanel extends ValuePanel
  {
    /**
     * Checkbox i corresponds to bit i of the int mask, with the lowest bit for the first choice.
     */
    private JCheckBox[] checkBoxes;
    private String list;

    public IntMaskPanel(String name, Object msg, Object[] choices, Object defValue, int maxWidth) {
      super(new BorderLayout(), name, "INTMASK");
      list = StringUtil.join(choices, ",");
      checkBoxes = new JCheckBox[choices.length];
      // An int has only 32 bits, so the bit mapping cannot cover more choices than that.
      if (checkBoxes.length >= 32) {
        Shell.getSharedMidasContext().warning("MJPopup: IntMask popup (MASK) will not work correctly when given 32+ options, use string-based Mask popup (MASK/S).");
      }
      // Parser.mask turns the default into an int using the comma-joined choice list; the loop
      // below reads it from the lowest bit up.
      int mask = Parser.mask(list, MJPopup.toString(defValue, ""), 0);

      int width = 0;
      for (int i = 0; i < checkBoxes.length; i++) {
        boolean checked = (mask & 0x01) != 0;
        checkBoxes[i] = new JCheckBox(choices[i].toString(), checked);
        mask >>>= 1;
        width = Math.max(width, checkBoxes[i].getMinimumSize().width);
      }

      // Uses as many columns as fit in two thirds of maxWidth, at least one and at most one per
      // choice. maxWidth 960 with checkboxes 120 wide gives 1920/360 = 5, and with only 3 choices
      // the result is 3.
      int cols = Math.min(choices.length, Math.max(1, 2 * maxWidth / (3 * width)));
      JPanel panel = new JPanel(new GridLayout(0, cols));
      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(panel, BorderLayout.CENTER);
      for (int i = 0; i < checkBoxes.length; i++) panel.add(checkBoxes[i]);
    }

    /**
     * Converts the bit mask back to text with Parser.mask2s and the same choice list.
     */
    public Object getValue() {
      return Parser.mask2s(list, getInfo());
    }

    /**
     * Sets bit i for each ticked checkbox i; ticking the first and third gives 0b101 = 5.
     */
    public int getInfo() {
      int mask = 0;
      int value = 0x01;

      for (int i = 0; i < checkBoxes.length; i++) {
        if (checkBoxes[i].isSelected()) mask |= value;
        value <<= 1;
      }
      return mask;
    }
  }

  // TEXT, PASSWORD
  private static class TextPanel extends ValuePanel
  {
    private JTextField input;

    /**
     * A password popup masks its field. For plain text, a null default leaves the field empty.
     */
    public TextPanel(String name, Object msg, Object def, boolean passwd) {
      super(new BorderLayout(), name, passwd ? "PASSWORD" : "TEXT");
      if (passwd) input = new JPasswordField(MJPopup.toString(def, ""));
      else if (def != null) input = new JTextField(MJPopup.toString(def, ""));
      else input = new JTextField();
      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(input, BorderLayout.CENTER);
    }

    /**
     * The typed text, returned unchanged.
     */
    public Object getValue() {
      return input.getText();
    }

    public int getInfo() {
      return 0;
    }
  }

  // LOGIN
  private static class LoginPanel extends ValuePanel
  {
    private JTextField user;
    private JPasswordField pass;

    /**
     * The user field starts with the default, and the password field is always empty and 16
     * columns wide.
     */
    public LoginPanel(String name, Object msg, Object def) {
      super(new BorderLayout(), name, "LOGIN");
      JPanel panel = new JPanel(new GridLayout(2, 2));
      user = new JTextField(MJPopup.toString(def, ""));
      pass = new JPasswordField(16);

      add(new JLabel(msg.toString()), BorderLayout.NORTH);
      add(panel, BorderLayout.CENTER);
      panel.add(new JLabel("User:"));
      panel.add(user);
      panel.add(new JLabel("Password:"));
      panel.add(pass);
    }

    /**
     * Builds a braced key list; user "guest" with password "pw" gives "{USER=guest,PASS=pw}".
     */
    public Object getValue() {
      return "{USER=" + user.getText() + ",PASS=" + new String(pass.getPassword()) + "}";
    }

    public int getInfo() {
      return 0;
    }
  }

  /**
   * Contract for value panels: after OK, getValue becomes the popup's value and getInfo its info
   * code.
   */
  public static interface HasValue
  {
    public String getName();

    public Object getValue();

    public int getInfo();
  }
}
