package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * This class contains static utility methods for graphical programming.
 */

public final class GraphicsUtil {
  private static final ClipboardManager CLIPBOARD_OWNER = new ClipboardManager();

  private GraphicsUtil() {
    // Do nothing.
  }

  /**
   * Checks if the item paints the item on the canvas using the <code>paint</code>
   * method instead of the <code>paintComponent</code> method. The check is only done when
   * Theme option 8192 is set.
   *
   * <p>
   * <b> Note: The code does not check if paint() calls super.paint() or other code like getGraphics().</b>
   *
   * @param obj The object to be examined.
   * @return True if this item requires a legacy paint; otherwise false.
   */
  public static boolean checkIfNeedLegacyPaint(Object obj) {
    if (Theme.getOption(8192)) {
      try {
        // The protected paintComponent is looked up through the class hierarchy, and public paint
        // through getMethod; each gives the class that last overrides it. The result is true only
        // when paint is overridden in a subclass of the class that overrides paintComponent. For
        // example, a JComponent subclass that overrides only paint gets true, because
        // paintComponent is still declared by JComponent.
        Class<?> implementingClassPaintComponent = findDeclaringClass(obj.getClass(), "paintComponent");
        Class<?> implementingClassPaint = obj.getClass().getMethod("paint", Graphics.class).getDeclaringClass();
        return !implementingClassPaint.equals(implementingClassPaintComponent)
                && implementingClassPaintComponent.isAssignableFrom(implementingClassPaint);
      } catch (SecurityException | NoSuchMethodException e) {
        return false;
      }
    }
    return false;
  }

  private static Class<?> findDeclaringClass(Class<?> c, String name) throws NoSuchMethodException {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        k.getDeclaredMethod(name, Graphics.class);
        return k;
      } catch (NoSuchMethodException e) {
        // keep looking in the superclass
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Any failure, including an Error raised while loading the toolkit, gives null instead of
   * propagating.
   */
  static Toolkit getDefaultToolkit() {
    try {
      return Toolkit.getDefaultToolkit();
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Runs a runnable on the AWT event dispatch thread. If the current thread is the AWT
   * event dispatch thread, then the runnable will be run immediately. Otherwise it is queued.
   */
  public static void invokeLater(final Runnable r) {
    // On the dispatch thread the runnable runs at once, ahead of anything already queued, and the
    // caller sees its side effects on return.
    if (SwingUtilities.isEventDispatchThread()) {
      r.run(); // Just execute it now
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  /**
   * Forces a runnable to run on the AWT event dispatch thread. If the current thread is
   * the AWT event dispatch thread, then the runnable will be run immediately. Otherwise
   * the runnable will be <code>invokeAndWait</code>ed.
   */
  public static void invokeAndWait(final Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run(); // Just execute it now
    } else {
      try {
        // An exception thrown by the runnable arrives wrapped in InvocationTargetException and is
        // only printed, so the caller cannot tell whether the runnable failed.
        SwingUtilities.invokeAndWait(r);
      } catch (InterruptedException | InvocationTargetException e) {
        Shell.printStackTrace("Interrupted", e);
      }
    }
  }

  /**
   * Rings the bell.
   *
   * @see Shell#beep
   */
  public static void beep() {
    Shell.beep();
  }

  /**
   * Copies a string to the system clipboard buffer.
   *
   * @param text The string to be sent to the system clipboard.
   * @return True if successful; otherwise false.
   * @see #fromSystemClipboard
   */
  public static boolean toSystemClipboard(String text) {
    return toClipboard(text, getDefaultToolkit().getSystemClipboard());
  }

  /**
   * Copies a string to the system selection buffer.
   *
   * @param text The string to be sent to the system selection buffer.
   * @return True if successful; otherwise false.
   * @see #fromSystemSelection
   */
  public static boolean toSystemSelection(String text) {
    return toClipboard(text, getDefaultToolkit().getSystemSelection());
  }

  /**
   * Retrieves a string from the system clipboard buffer.
   *
   * @return A string that was retrieved from the clipboard buffer or null if one was not accessible.
   * @see #toSystemClipboard
   */
  public static String fromSystemClipboard() {
    return fromClipboard(getDefaultToolkit().getSystemClipboard());
  }

  /**
   * Retrieves a string from the system selection buffer.
   *
   * @return A string retrieved from the selection buffer or null if the selection was not accessible.
   * @see #toSystemSelection
   */
  public static String fromSystemSelection() {
    return fromClipboard(getDefaultToolkit().getSystemSelection());
  }

  private static boolean toClipboard(String text, Clipboard clipboard) {
    boolean status = false;
    try {
      if (clipboard != null) {
        // setContents throws IllegalStateException when the clipboard is busy, and then this
        // returns false. The shared owner ignores ownership loss.
        clipboard.setContents(new StringSelection(text), CLIPBOARD_OWNER);
        status = true;
      }
    } catch (IllegalStateException e) {
      // do nothing
    }
    return status;
  }

  private static String fromClipboard(Clipboard clipboard) {
    String text = null;
    try {
      if (clipboard != null) {
        // Content that is not a string, or that cannot be read, gives null.
        Transferable xfer = clipboard.getContents(null);
        if (xfer != null
            && xfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          text = (String) xfer.getTransferData(DataFlavor.stringFlavor);
        }
      }
    } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
      // do nothing
    }
    return text;
  }

  /**
   * Internal MIDAS use. Returns a proxy that runs the calls of the given interface on the AWT
   * event dispatch thread.
   */
  public static final Object getThreadSafeInstance(Object obj, Class<?> api) {
    Class<?>[] asArray = {api};
    return getThreadSafeInstance(obj, asArray);
  }

  /**
   * Internal MIDAS use. Returns a proxy that runs the calls of the given interfaces on the AWT
   * event dispatch thread.
   */
  public static final Object getThreadSafeInstance(Object obj, Class<?>[] api) {
    AwtInvocationProxy handler = new AwtInvocationProxy(obj);
    // The proxy uses the target's class loader, so every interface in api must be visible to that
    // loader.
    return Proxy.newProxyInstance(obj.getClass().getClassLoader(), api, handler);
  }

  private static final Object invoke(Object obj, Method method, Object[] args) {
    Object value = null;
    try {
      // Off the dispatch thread, void methods are queued and the caller does not wait. Their
      // errors are only printed by the task. Non-void methods block until they finish and rethrow
      // the task's failure through getValue.
      if (EventQueue.isDispatchThread()) {
        value = method.invoke(obj, args);
      } else {
        boolean isVoid = method.getReturnType() == void.class;
        SwingTask task = new SwingTask(obj, method, args, isVoid);
        if (isVoid) {
          EventQueue.invokeLater(task);
        } else {
          EventQueue.invokeAndWait(task);
          value = task.getValue();
        }
      }
      return value;
    } catch (Throwable t) {
      // Every Throwable leaves as a RuntimeException, so proxy callers never get a checked
      // exception.
      throw toRuntimeException(t);
    }
  }

  private static final RuntimeException toRuntimeException(Throwable throwable) {
    // Unwrapping lets the caller see the exception the target method threw rather than the
    // reflection wrapper.
    if (throwable instanceof InvocationTargetException) {
      throwable = ((InvocationTargetException) throwable).getTargetException();
    }
    RuntimeException exception = null;
    if (throwable instanceof RuntimeException) {
      exception = (RuntimeException) throwable;
    } else {
      String msg = throwable.getClass().getName() + ": " + throwable.getMessage();
      exception = new RuntimeException(msg, throwable);
      // The wrapper's stack trace is emptied. The cause still carries the trace of the real
      // failure.
      exception.setStackTrace(new StackTraceElement[]{});
    }
    return exception;
  }

  /**
   * Writes a rectangular data file to disk as an image file.
   * <p>
   * This method is not intended for plots.
   *
   * @param df       The DataFile object to be written to disk as an image file.
   * @param colors   An array of java.awt.Color objects used for imaging onto the canvas. The colors are
   *                 typically the output of the {@link MColor#getSpectrum} call.
   * @param format   The format of the resulting image file, e.g. "BMP", "JPG", "PNG", "GIF".
   * @param file     The file that will be used to house the resulting image.
   * @param cthru    Not used.
   */
  public static void createImageFile(DataFile df, Color[] colors, String format, ImageFile file, boolean cthru) {
    // The full double range means no sample is clamped.
    createImageFile(df, colors, -Double.MAX_VALUE, +Double.MAX_VALUE, format, file, -1, -1, -1, false, "MAG", false);
  }

  /**
   * Writes a rectangular data file to disk as an image file.
   * <p>
   * This method is not intended for plots.
   *
   * @param df       The DataFile object to be written to disk as an image file.
   * @param colors   An array of java.awt.Color objects used for imaging onto the canvas. The colors are
   *                 typically the output of the {@link MColor#getSpectrum} call.
   * @param minVal   The lowest value that will appear on the canvas.
   * @param maxVal   The highest value that will appear on the canvas.
   * @param format   The format of the resulting image file, e.g. "BMP", "JPG", or "PNG".
   * @param file     The file that will be used to house the resulting image.
   * @param cthru    Not used.
   * @param cnt      Component of the contrast of the image (-1 for the default of 50).
   * @param brt      Component of the brightness of the image (-1 for the default of 50).
   * @param alpha    Component of the alpha level of the image.
   * @param grayscale Convert all displayable colors to grayscale (B&W).
   */

  public static void createImageFile(DataFile df, Color[] colors, double minVal, double maxVal,
                                     String format, ImageFile file, boolean cthru, int cnt, int brt, int alpha, boolean grayscale) {
    createImageFile(df, colors, minVal, maxVal, format, file, cnt, brt, alpha, grayscale, "MAG", false);
  }


  /**
   * Writes a rectangular data file to disk as an image file. If the requested format has no image writer,
   * PNG is written instead.
   * <p>
   * This method is not intended for plots.
   *
   * @param df       The DataFile object to be written to disk as an image file.
   * @param colors   An array of java.awt.Color objects used for imaging onto the canvas. The colors are
   *                 typically the output of the {@link MColor#getSpectrum} call.
   * @param minVal   The lowest value that will appear on the canvas.
   * @param maxVal   The highest value that will appear on the canvas.
   * @param format   The format of the resulting image file, e.g. "BMP", "JPG", or "PNG".
   * @param file     The file that will be used to house the resulting image.
   * @param cnt      Component of the contrast of the image (-1 for the default of 50).
   * @param brt      Component of the brightness of the image (-1 for the default of 50).
   * @param alpha    Component of the alpha level of the image.
   * @param grayscale Convert all displayable colors to grayscale (B&W).
   * @param cxMode   Mode for complex image ("MAG","PHASE","REAL","IMAG","10LOG","20LOG").
   * @param terrain  Set true to make image look like terrain.
   */

  public static void createImageFile(DataFile df, Color[] colors, double minVal, double maxVal,
                                     String format, ImageFile file, int cnt, int brt, int alpha, boolean grayscale,
                                     String cxMode, boolean terrain) {
    // Starting the extremes at opposite ends means the first sample replaces both.
    float min = Float.MAX_VALUE;
    float max = -min;
    double scaled = 0;
    // ncolors is the highest valid index into colors.
    int ncolors = colors.length - 1;
    String defFormat = "png";
    int i;
    int w;
    int h;
    int r;
    float adjVal = 0;
    float scaleFactor = 1;
    float[] fbuf;
    float value;
    Data data = null;
    int imageType;

    df.open();
    boolean positiveXDelta = df.getXDelta() > 0.0;
    boolean positiveYDelta = df.getYDelta() > 0.0;
    int width = df.getFrameSize();
    int height = (int) df.getNumberOfRows();

    // JPEG holds no alpha channel, so an RGB image is built for it.
    if (format.equalsIgnoreCase("JPG")) {
      imageType = BufferedImage.TYPE_INT_RGB;
    } else {
      imageType = BufferedImage.TYPE_INT_ARGB;
    }


    BufferedImage bi = new BufferedImage(width, height, imageType);

    int[] rgb = new int[height * width];
    float[] buff = new float[height * width];

    int index = 0;
    int rowNum = 1;
    if (cnt == -1)
      cnt = 50;
    if (brt == -1)
      brt = 50;

    fbuf = new float[width];
    for (h = 0; h < height; h++, rowNum++) {
      data = df.getData(h);
      // A complex row is reduced in place to one real value per element before conversion.
      if (df.getFormatMode() == 'C') {
        convertComplexData(data, cxMode);
      }
      Convert.bb2ja(data.buf,
              0,
              data.type,
              fbuf,
              0,
              (byte) 'F',
              width);

      for (w = 0; w < width; w++) {
        value = fbuf[w];
        // Clamping changes fbuf, but min and max track the unclamped value. The colour scale
        // therefore spans the raw data range.
        if (value < minVal) {
          fbuf[w] = (float) minVal;
        } else if (value > maxVal) {
          fbuf[w] = (float) maxVal;
        }
        if (value < min) {
          min = value;
        }
        if (value > max) {
          max = value;
        }
      }

      // place the row according to the direction of the X and Y axes
      if (positiveXDelta && !positiveYDelta) {
        index = (rowNum - 1) * width;
      } else if (positiveXDelta && positiveYDelta) {
        index = (width * height) - (width * rowNum);
      } else if (!positiveXDelta && positiveYDelta) {
        index = (width * height) - ((rowNum - 1) * width);
      } else if (!positiveXDelta && !positiveYDelta) {
        index = ((rowNum - 1) * width) + width;
      }
      for (r = 0; r < fbuf.length; r++) {
        if (positiveXDelta)
          buff[index++] = fbuf[r];
        else
          buff[--index] = fbuf[r];
      }
    }

    scaled = 0;
    if (terrain) {
      // Terrain scaling is symmetric about zero. With min -3 and max 5, adjVal is -5 and
      // scaleFactor is ncolors/10, so a value of 0 lands at the middle colour.
      adjVal = Math.min(min, -max);
      scaleFactor = ncolors / (-2 * adjVal);
    } else {
      adjVal = min;
      // With min 0, max 10 and 256 colours, scaleFactor is 25.5.
      scaleFactor = (float) ncolors / (max - min);
    }

    for (i = 0; i < buff.length; i++) {
      scaled = (buff[i] - adjVal) * scaleFactor;

      if (scaled < 0)
        scaled = 0;

      // After the shift, colors[0] is never selected. Data maps to indices 1..ncolors, so 254.3
      // becomes 255.3 and is then clamped to 255.
      scaled = scaled + 1; // adjust to index into array properly

      if (scaled > ncolors)
        scaled = ncolors;
      rgb[i] = colors[(int) scaled].getRGB();
      buff[i] = rgb[i];
      // Contrast, brightness, alpha and grayscale apply after the colour lookup.
      rgb[i] = MColor.adjustColor(rgb[i], cnt, brt, alpha, grayscale);
    }
    bi.setRGB(0, 0, width, height, rgb, 0, width);

    try {
      file.open(2);
      OutputStream os = file.io.getOutputStream();
      // ImageIO.write returns false without writing when no writer exists for the format. The
      // stream is still empty for the PNG retry.
      boolean written = ImageIO.write(bi, format, os);
      if (!written) {
        Shell.warning("GraphicsUtil: Unable to create appropriate image writer from format given, using " + defFormat + ".");
        ImageIO.write(bi, defFormat, os);
      }
      os.close();
      file.close();
    } catch (IOException e) {
      // I/O errors are printed, not thrown. The data file is still closed.
      e.printStackTrace();
    }
    df.close();
  }

  private static void convertComplexData(Data data, String cxmode) {
    // A null or unrecognised mode falls back to magnitude.
    if (cxmode == null)
      DataOp.mag(data, data, -1, 18);
    else if (cxmode.equalsIgnoreCase("PHASE"))
      DataOp.phase(data, data, -1, 18);
    else if (cxmode.equalsIgnoreCase("REAL"))
      DataOp.real(data, data, -1, 18);
    else if (cxmode.equalsIgnoreCase("IMAG"))
      DataOp.imag(data, data, -1, 18);
    else if (cxmode.equalsIgnoreCase("10LOG"))
      DataOp.dblogb(data, data, -1, 18);
    else if (cxmode.equalsIgnoreCase("20LOG"))
      DataOp.dblogb2(data, data, -1, 18);
    else
      // set default to MAG
      DataOp.mag(data, data, -1, 18);
  }

  /**
   * Returns the rotated bufferedimage of the input image.
   *
   * @param image       The input image given for rotation .
   * @param angle       The angle to which it has to rotate.
   * @return outputimage the output rotated image.
   */


  public static BufferedImage rotateImage(BufferedImage image, double angle) {
    // Absolute sine and cosine give the bounding box of the rotated image. A 100x50 image turned
    // by pi/2 becomes 50x100, and by pi/4 about 106x106.
    double sin = Math.abs(Math.sin(angle)), cos = Math.abs(Math.cos(angle));
    int w = image.getWidth();
    int h = image.getHeight();
    int neww = (int) Math.floor(w * cos + h * sin);
    int newh = (int) Math.floor(h * cos + w * sin);
    // getDefaultScreenDevice throws HeadlessException when no display is available.
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    // The corners outside the rotated picture stay transparent.
    BufferedImage result = gc.createCompatibleImage(neww, newh, Transparency.TRANSLUCENT);
    Graphics2D g = result.createGraphics();
    // Translating first centres the original inside the larger canvas. The rotation then turns it
    // about its own centre.
    g.translate((neww - w) / 2, (newh - h) / 2);
    g.rotate(angle, w / 2.0, h / 2.0);
    g.drawRenderedImage(image, null);
    g.dispose();
    return result;
  }

  private static class ClipboardManager implements ClipboardOwner {
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
      // do nothing.
    }
  }


  private static final class AwtInvocationProxy implements InvocationHandler {
    private final Object obj;

    public AwtInvocationProxy(Object obj) {
      this.obj = obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      return GraphicsUtil.invoke(obj, method, args);
    }
  }

  private static final class SwingTask implements Runnable {
    private final Object obj;
    private final Method method;
    private final Object[] args;
    /**
     * This is set from isVoid in invoke. Void calls are not waited for, so the task prints their
     * failure itself.
     */
    private final boolean showError;
    private Object value = null;
    private Throwable throwable = null;

    public SwingTask(Object obj, Method method, Object[] args, boolean showError) {
      this.obj = obj;
      this.method = method;
      this.args = args;
      this.showError = showError;
    }

    @Override
    public void run() {
      try {
        // value and throwable are read by the caller only after invokeAndWait returns.
        value = method.invoke(obj, args);
      } catch (Throwable t) {
        if (showError) {
          Shell.getSharedMidasContext().printStackTrace("Error running " + this, t);
        }
        throwable = t;
      }
    }

    public Object getValue() throws Throwable {
      if (throwable != null) {
        throw throwable;
      }
      return value;
    }

    @Override
    public String toString() {
      String argStr = args == null ? "" : StringUtil.join(args);
      String toCall = obj.getClass().getName() + "." + method.getName() + "(" + argStr + ")";
      return "GraphicsUtil.SwingTask: calling " + toCall + " in Swing/AWT event dispatch thread";
    }
  }

  /**
   * @param virtuals if true then the number of virtual screens will be returned, otherwise the number of physical screens will be
   *                 returned.
   * @return the number of screens. A value of 0 means that there is no screen (e.g. when running headless).
   */
  public static int getNumScreens(boolean virtuals) {
    int numScreens = 0;
    // Headless mode returns 0 without querying the graphics environment.
    if (!Theme.isHeadless()) {
      try {
        GraphicsDevice screens[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        if (virtuals) {
          numScreens = screens.length;
        } else {
          // A device counts only when none of its configurations has bounds starting off x=0 or
          // y=0.
          for (GraphicsDevice gd : screens) {
            GraphicsConfiguration gconfs[] = gd.getConfigurations();
            int maxx, maxy;
            maxx = maxy = 0;
            for (GraphicsConfiguration gconf : gconfs) {
              Rectangle virtualBounds = gconf.getBounds();
              if (virtualBounds.x != 0) {
                maxx = virtualBounds.x;
              }
              if (virtualBounds.y != 0) {
                maxy = virtualBounds.y;
              }
            }
            if ((maxx == 0) && (maxy == 0)) {
              numScreens++;
            }
          }
        }
      } catch (Exception e) {
        Shell.warning("Unable to determine the number of screens");
      }
    }
    return numScreens;
  }

  static BufferedImage toBufferedImage(Image img) {
    if (img instanceof BufferedImage) {
      return (BufferedImage) img;
    }

    int imgtype = BufferedImage.TYPE_INT_ARGB; // always convert to that type

    // getWidth(null) and getHeight(null) return -1 for an image not yet loaded, which the
    // constructor rejects. The image must be fully loaded.
    BufferedImage bimage = new BufferedImage(img.getWidth(null),
            img.getHeight(null),
            imgtype); // Create a buffered image

    Graphics2D bGr = bimage.createGraphics();
    bGr.drawImage(img, 0, 0, null);
    bGr.dispose();
    return bimage;
  }

  /**
   * This routine limits the size of a java frame to the size of the screen.
   */
  public static void fitFrameToScreen(JFrame frame) {
    Dimension screen = frame.getToolkit().getScreenSize();
    // Each dimension is clamped separately. A 2000x800 frame on a 1920x1080 screen becomes
    // 1920x800 after pack.
    int x = frame.getSize().width > screen.width ? screen.width : frame.getSize().width;
    int y = frame.getSize().height > screen.height ? screen.height : frame.getSize().height;
    frame.setPreferredSize(new Dimension(x, y));
    frame.pack();
  }

  static boolean isCtrlLMB(Message msg) {
    Table quals = null;
    MouseEvent me;

    // The message must carry a Table whose ORIG_MSG_DATA is a MouseEvent. Anything else gives
    // false.
    if (msg.quals instanceof Table) quals = (Table) msg.quals;
    if (quals != null) {
      Object temp = quals.getO("ORIG_MSG_DATA");
      if (temp != null && temp instanceof MouseEvent) {
        me = (MouseEvent) temp;
        final int onmask = MouseEvent.CTRL_DOWN_MASK;
        // Other modifiers may also be held. Only the control bit has to be set, and the button
        // must be the left one.
        if ((me.getModifiersEx() & onmask) == onmask)
          if (me.getButton() == MouseEvent.BUTTON1)
            return true;
      }
    }
    return false;
  }

  @InternalUseOnly
  public static boolean isCtrl(Message msg) {
    Table quals = null;
    MouseEvent me;

    if (msg.quals instanceof Table) quals = (Table) msg.quals;
    if (quals != null) {
      Object temp = quals.getO("ORIG_MSG_DATA");
      if (temp != null && temp instanceof MouseEvent) {
        me = (MouseEvent) temp;
        final int onmask = MouseEvent.CTRL_DOWN_MASK;
        // This accepts any mouse button as long as control is held.
        if ((me.getModifiersEx() & onmask) == onmask)
          return true;
      }
    }
    return false;
  }

}
