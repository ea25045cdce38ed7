package nxm.sys.libg;
import java.awt.MouseInfo;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libm.Tolerance;

/**
 * Zoom and key-driven navigation: adjusts the visible range, keeps it within the outer
 * bounds, and handles zoom percentages.
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver,
MouseWheelListener {

  // View type
  @InternalUseOnly("since 3.3.1")
  public int view = 0;

  // Current Min/Max Values.
  public double rx1, rx2, ry1, ry2, rz1, rz2;

  // Original Current Min/Max Values
  public double orx1, orx2, ory1, ory2;

  /** The zoom adjustment when zooming in and out. */
  private float zoomAdjust = 0.1f;

  /** The zoom multiplier when you are shifting view in one direction for multiple steps. */
  private float zoomMult = 5.0f;

  /** Activates double-click to zoom. */
  private boolean dblClickZoom = false;

  /** Activates mouse-wheel to zoom. */
  private boolean mouseWheelZoom = false;

  /** Stores the percentage the plot zooms in or out at once. */
  private float zoomPercent = 0.5f;

  private boolean zoomKeep = false;

  /** Maps navigation actions to upper-case key texts. */
  private Table keyMap;

  /** return true if the view is zoomed */
  private boolean zoomed = false;

  /** ZOOM Stack for last zoomed view. */
  private double[] rstk = new double[105];

  /** Zoom levels, reset when the zoom is reverted. */
  private int level, lastLevel;

  /** center plot on the mouse */
  private boolean useMousePosition = false;

  /**
   * Continuous longitude runs from -180 to 540, two full 360-degree turns.
   */
  static int LONGITUDE_CONTINUOUS_MIN = -180;
  static int LONGITUDE_CONTINUOUS_MAX = 540;
  public static int LONGITUDE_RANGE = 360;

  /* zoom and pan methods */

  @Override
  public void keyPressed(final KeyEvent evt) {
    super.keyPressed(evt);
    // When bit value 2 of eventFilter is set, only the superclass handles the key.
    if ((eventFilter & 2) != 0) return;
    String direction = null;
    float multiplier = 1.0f;
    Message om = null;
    // Upper-cased to match the upper-cased texts stored by setKeyMapTable; keyMap must be non-null
    // here. The branches are tested in order, so if two actions share one key text, the earlier
    // one wins.
    String key = KeyEvent.getKeyText(keycode).toUpperCase();
    if (key.equals(keyMap.getS("LEFT"))) {
      direction = "LEFT";
    } else if (key.equals(keyMap.getS("RIGHT"))) {
      direction = "RIGHT";
    } else if (key.equals(keyMap.getS("UP"))) {
      direction = "UP";
    } else if (key.equals(keyMap.getS("DOWN"))) {
      direction = "DOWN";
    } else if (key.equals(keyMap.getS("PAGEUP"))) {
      direction = "UP";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("PAGEDOWN"))) {
      direction = "DOWN";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("HOME"))) {
      direction = "LEFT";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("END"))) {
      direction = "RIGHT";
      multiplier = zoomMult;
    }
    if (direction != null) {
      // Page and Home/End keys pan by zoomAdjust*zoomMult of the span, which is 0.1*5 = 0.5 with
      // the defaults. adjustZoom passes this through checkZoomPercent, so a product of 1 or more,
      // such as 0.3*5, is replaced by 0.5.
      adjustZoom(direction, zoomAdjust * multiplier);
      // Navigation keys return here so they never also send a zoom or cut message.
      return;
    }
    if (key.equals(keyMap.getS("IN")) || key.equals(keyMap.getS("ADD")) || key.equals(keyMap.getS("PLUS"))) {
      om = new Message("ZOOMIN", 0, getZoomPercentage(), new Table("{PERCENT=" + getZoomPercentage() + "}"));
    } else if (key.equals(keyMap.getS("OUT")) || key.equals(keyMap.getS("MINUS")) || key.equals(keyMap.getS("SUBTR"))) {
      om =
          new Message("ZOOMOUT", 0, getZoomPercentage(), new Table("{PERCENT=" + getZoomPercentage() + "}"));
    } else if (key.equals(keyMap.getS("XCUT"))) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("XCUT", 0, tab);
    } else if (key.equals(keyMap.getS("YCUT"))) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("YCUT", 0, tab);
    } else if (key.equals("X")) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("XCUT", 0, tab);
    } else if (key.equals("Y")) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("YCUT", 0, tab);
    }
    if (om != null) {
      mh.processMessage(om);
    }
  }

  /**
   * Set the key mappings for adjusting the zoom.
   *
   * @param tab
   *          The key mapping table of key texts, such as {LEFT=Left, RIGHT=Right}.
   */
  public void setKeyMapTable(Table tab) {
    // Each call replaces all previous mappings, and a null table yields the defaults only.
    keyMap = new Table();
    if (tab == null) tab = new Table();
    keyMap.put("LEFT", tab.getS("LEFT", KeyEvent.getKeyText(KeyEvent.VK_LEFT)).toUpperCase());
    keyMap.put("RIGHT", tab.getS("RIGHT", KeyEvent.getKeyText(KeyEvent.VK_RIGHT)).toUpperCase());
    keyMap.put("UP", tab.getS("UP", KeyEvent.getKeyText(KeyEvent.VK_UP)).toUpperCase());
    keyMap.put("DOWN", tab.getS("DOWN", KeyEvent.getKeyText(KeyEvent.VK_DOWN)).toUpperCase());
    // IN and ADD default to the same key, as do OUT and SUBTR.
    keyMap.put("IN", tab.getS("IN", KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
    keyMap.put("PLUS", tab.getS("PLUS", KeyEvent.getKeyText(KeyEvent.VK_EQUALS)).toUpperCase());
    keyMap.put("ADD", tab.getS("ADD", KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
    keyMap.put("OUT", tab.getS("OUT", KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
    keyMap.put("MINUS", tab.getS("MINUS", KeyEvent.getKeyText(KeyEvent.VK_MINUS)).toUpperCase());
    keyMap.put("SUBTR", tab.getS("SUBTR", KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
    keyMap.put("PAGEUP", tab.getS("PAGEUP", KeyEvent.getKeyText(KeyEvent.VK_PAGE_UP)).toUpperCase());
    keyMap.put("HOME", tab.getS("HOME", KeyEvent.getKeyText(KeyEvent.VK_HOME)).toUpperCase());
    keyMap.put("END", tab.getS("END", KeyEvent.getKeyText(KeyEvent.VK_END)).toUpperCase());
    keyMap.put("PAGEDOWN", tab.getS("PAGEDOWN", KeyEvent.getKeyText(KeyEvent.VK_PAGE_DOWN)).toUpperCase());
    // XCUT and YCUT have no default and are stored only when supplied.
    String s1 = tab.getS("XCUT");
    String s2 = tab.getS("YCUT");
    if (s1 != null) keyMap.put("XCUT", s1.toUpperCase());
    if (s2 != null) keyMap.put("YCUT", s2.toUpperCase());
  }

  /**
   * Zoom in at the point of the mouse.
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomInAtMouse() {
    Position p = getPosition(this.px, this.py);
    // zoomAdjust is used as the span ratio without checkZoomPercent; with 0.1, the span shrinks to
    // a tenth around the mouse.
    return zoomInOutAtPoint(p.x, p.y, zoomAdjust);
  }

  /**
   * Zoom in at the specified point.
   *
   * @param x
   *          The model x coordinate for the center of the zoom.
   * @param y
   *          The model y coordinate for the center of the zoom.
   * @param percent
   *          The zoom percentage to use in the operation.
   * @return true if the zoom was successful.
   */
  public boolean zoomInAtPoint(double x, double y, float percent) {
    percent = checkZoomPercent(percent);
    // After checkZoomPercent the ratio is below 1, so this always narrows the span.
    return zoomInOutAtPoint(x, y, percent);
  }

  /**
   * Zoom out at the point of the mouse.
   *
   * @return true if the zoom was successful.
   */
  public boolean zoomOutAtMouse() {
    Position p = getPosition(this.px, this.py);
    // The reciprocal widens the span; with zoomAdjust 0.1, it grows tenfold before clamping to the
    // outer bounds.
    return zoomInOutAtPoint(p.x, p.y, 1 / zoomAdjust);
  }

  /**
   * Zoom out at the point specified.
   *
   * @param x
   *          The model x coordinate for the center of the zoom.
   * @param y
   *          The model y coordinate for the center of the zoom.
   * @param percent
   *          The zoom percentage to use in the operation.
   * @return true if the zoom was successful.
   */
  public boolean zoomOutAtPoint(double x, double y, float percent) {
    percent = checkZoomPercent(percent);
    // checkZoomPercent keeps percent inside (0,1), so 1/percent is always above 1; 0.5 doubles the
    // span.
    return zoomInOutAtPoint(x, y, 1 / percent);
  }

  /**
   * Perform the zoom by calculating the new zoom (rx1, rx2, ry1 and ry2) based on the selected
   * point.
   * @param x The x selection point.
   * @param y The y selection point.
   * @param percent The percent to zoom in or out.
   */
  private boolean zoomInOutAtPoint(double x, double y, float percent) {
    double oldXDelta, oldYDelta, newXDelta, newYDelta;
    oldXDelta = rx2 - rx1;
    oldYDelta = ry2 - ry1;
    newXDelta = (double) (oldXDelta * percent);
    newYDelta = (double) (oldYDelta * percent);
    // percent is the ratio of new to old span, centered on (x, y). Each edge is clamped on its
    // own, so near a bound the view shrinks instead of shifting: with a new span of 50 centered at
    // x=10 and orx1=0, the result is 0..35.
    rx1 = x - newXDelta / 2;
    rx2 = x + newXDelta / 2;
    ry1 = y - newYDelta / 2;
    ry2 = y + newYDelta / 2;
    if (rx1 < orx1) rx1 = orx1;
    if (rx2 > orx2) rx2 = orx2;
    if (ry1 < ory1) ry1 = ory1;
    if (ry2 > ory2) ry2 = ory2;
    // Only the edges change here; zoomed, the levels and rstk are left as they are.
    setup();
    refresh();
    return true;
  }

  /**
   * Set the plot zoom in response to the mouse wheel.
   *
   * @param val
   *          The value of this activator.
   */
  public void setMouseWheelZoom(boolean val) {
    this.mouseWheelZoom = val;
  }

  /**
   * Determine if the mouse wheel is set to zoom in/zoom out.
   *
   * @return Returns true if it is an active zoom in/zoom out activator.
   */
  public boolean getMouseWheelZoom() {
    return mouseWheelZoom;
  }

  /**
   * Set the plot zoom in response to a double-click.
   *
   * @param val
   *          The value of this activator.
   */
  public void setDblClickZoom(boolean val) {
    this.dblClickZoom = val;
  }

  /**
   * Is the mouse double-click set to zoom in/zoom out?
   *
   * @return Returns true if it is an active zoom in/zoom out activator.
   */
  public boolean getDblClickZoom() {
    return dblClickZoom;
  }

  /**
   * Set the zoom adjustment factor for a single key-stroke's zoom (not for page up/down).
   *
   * @param value
   *          The value of this adjustment factor.
   */
  public void setZoomAdjust(float value) {
    this.zoomAdjust = value;
  }

  /**
   * Get the zoom adjustment factor for a single key-stroke's zoom (not for page up/down).
   *
   * @return The value of this adjustment factor.
   */
  public float getZoomAdjust() {
    return zoomAdjust;
  }

  /**
   * Get the zoom percentage the plot is zoomed in or out at upon a ZOOMIN/ZOOMOUT
   * message.
   *
   * @return The zoom percentage the plot zooms in or out at once.
   */
  public float getZoomPercentage() {
    return this.zoomPercent;
  }

  /**
   * Set the zoom percentage the plot is zoomed in or out at upon a ZOOMIN/ZOOMOUT
   * message. This must be greater than 0 and at most 1; other values are ignored.
   *
   * @param percent
   *          The zoom percentage the plot zooms in or out at once.
   */
  public void setZoomPercentage(float percent) {
    if (percent > 0 && percent <= 1) this.zoomPercent = percent;
  }

  /**
   * Set the zoom multiplier when shifting zoom in one direction (L,R,U,D) for multiple steps.
   *
   * @param mult
   *          The zoom multiplier.
   */
  public void setZoomMult(float mult) {
    this.zoomMult = mult;
  }

  /**
   * Get the zoom multiplier when shifting zoom in one direction (L,R,U,D) for multiple steps.
   *
   * @return The zoom multiplier.
   */
  public float getZoomMult() {
    return zoomMult;
  }

  /**
   * Set true to keep the current zoom when a replot occurs.
   * @param keep True to keep the current zoom.
   */
  @InternalUseOnly
  public void setZoomKeep(boolean keep) {
    this.zoomKeep = keep;
  }

  /**
   * Get the value of zoom keep.
   * @see #setZoomKeep(boolean)
   */
  @InternalUseOnly
  public boolean getZoomKeep() {
    return zoomKeep;
  }

  /**
   * Adjust the plot's zoom by shifting direction.
   *
   * @param dir
   *          The direction of movement, must be capitalized: <code>"UP"</code>, <code>
   *          "DOWN"</code>, <code>"LEFT"</code>, <code>"RIGHT"</code>
   *
   * @return true if the zoom adjusted.
   */
  public boolean adjustZoom(String dir) {
    return adjustZoom(dir, zoomAdjust);
  }

  /**
   * Adjust the plot's zoom by a factor using a shift direction.
   *
   * @param dir
   *          The direction of movement, must be capitalized: <code>"UP"</code>, <code>
   *          "DOWN"</code>, <code>"LEFT"</code>, <code>"RIGHT"</code>
   *
   * @param percent
   *          The percentage of adjustment.
   *
   * @return true if the zoom adjusted.
   */
  public boolean adjustZoom(String dir, float percent) {
    // prevent illegal adjust events when plot is zoomed all the way out.
    if (Tolerance.equals(rx1, orx1) && Tolerance.equals(rx2, orx2) && Tolerance.equals(ry1, ory1)
        && Tolerance.equals(ry2, ory2)) return false;

    // if percent is too high or low, fall back to the default.
    percent = checkZoomPercent(percent);

    double rx1Temp = rx1, rx2Temp = rx2, ry1Temp = ry1, ry2Temp = ry2;
    // The shift is a fraction of the current span: a span of 100 with percent 0.1 moves both edges
    // by 10.
    double rxDelta = rx2 - rx1, ryDelta = ry2 - ry1, amtX = rxDelta * percent, amtY =
        ryDelta * percent;

    double[] obj = new double[4];

    // Calculate new zoom values depending on direction shift.
    if (dir.equals("UP")) {
      ry1Temp = ry1 + amtY;
      ry2Temp = ry2 + amtY;
    } else if (dir.equals("DOWN")) {
      ry1Temp = ry1 - amtY;
      ry2Temp = ry2 - amtY;
    } else if (dir.equals("LEFT")) {
      rx1Temp = rx1 - amtX;
      rx2Temp = rx2 - amtX;
    } else if (dir.equals("RIGHT")) {
      rx1Temp = rx1 + amtX;
      rx2Temp = rx2 + amtX;
    }

    // PANXY carries the edges in the order x1, x2, y1, y2; the view is moved by the message
    // handler, not here.
    obj[0] = rx1Temp;
    obj[1] = rx2Temp;
    obj[2] = ry1Temp;
    obj[3] = ry2Temp;
    Message msg = new Message("PANXY", 2, obj);
    mh.processMessage(msg);

    return true;
  }

  /**
   * Rolls the borders if the window is trying to zoom outside of the rx1,rx2 coordinates in
   * lat/lon view.
   *
   * @return An array containing the correct rx1, rx2, ry1, ry2 coordinates.
   */
  private double[] adjustBorders(double rx1Temp, double rx2Temp, double ry1Temp, double ry2Temp) {
    // Outside lat/lon view the proposed edges are returned unchanged.
    if (!isLatLonView()) return new double[] {rx1Temp, rx2Temp, ry1Temp, ry2Temp};

    double rxDelta = rx2 - rx1, ryDelta = ry2 - ry1;
    double orxDelta = orx2 - orx1;
    double oryDelta = ory2 - ory1;
    // Negative when the current left edge lies inside the outer bound; for example, orx1=-180 and
    // rx1=-170 give -10.
    double margin = orx1 - rx1;

    if (view != 14) {
      if (rx1Temp < orx1) {
        rx1Temp = orx1;
        // The window is pushed back inside the outer bounds, keeping the smaller of the outer
        // width and the current width. With outer bounds -180..180 and a width of 40, a left edge
        // at -190 gives -180..-140.
        rx2Temp = rx1Temp + Math.min(orxDelta, rxDelta);
      }
      if (rx2Temp > orx2) {
        rx2Temp = orx2;
        rx1Temp = rx2Temp - Math.min(orxDelta, rxDelta);
      }
      if (ry1Temp < ory1) {
        ry1Temp = ory1;
        ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
      }
      if (ry2Temp > ory2) {
        ry2Temp = ory2;
        ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
      }
    }
    // If we are in lon/lat continuous view, we need to roll the longitude lines
    // when we zoom out beyond the longitude range -180 to 540.
    else {


      // A proposed range wider than the current one by more than 0.0001 is a zoom out. It is
      // rolled by 360 when past 540 or below -180; otherwise it is set to exactly 360 wide. The
      // outer bounds then become the 360-degree window starting at the new left edge.
      if (rx2Temp - rx1Temp > rxDelta + 0.0001) {
        if (rx2Temp > LONGITUDE_CONTINUOUS_MAX) {
          rx2Temp -= LONGITUDE_RANGE;
          rx1Temp -= LONGITUDE_RANGE;
        } else if (rx1Temp < LONGITUDE_CONTINUOUS_MIN) {
          rx1Temp += LONGITUDE_RANGE;
          rx2Temp += LONGITUDE_RANGE;
        } else rx2Temp = rx1Temp + LONGITUDE_RANGE;
        orx1 = rx1Temp;
        orx2 = rx1Temp + LONGITUDE_RANGE;

        // rstk[0..1] record the x edges that zoomInOut later uses for clamping and revert.
        rstk[0] = rx1;
        rstk[1] = rx2;
      } else if (rx1Temp < orx1 - margin) {
        orx1 = rx1Temp + margin;
        while (orx1 < LONGITUDE_CONTINUOUS_MIN) orx1 += LONGITUDE_RANGE;
        rx1Temp = orx1 - margin;
        rx2Temp = rx1Temp + rxDelta;

        // update orx1 and orx2 appropriately when you hit the -180 or 540 longitude boundaries,
        // because
        // you will be rolling the borders of the graph.
        orx2 = orx1 + LONGITUDE_RANGE;

        rstk[0] = rx1Temp;
        rstk[1] = rx2Temp;
      } else if (rx2Temp > orx2 + margin) {
        // This mirrors the left case: orx2 wraps down by 360 until it is at most 540, and orx1
        // follows 360 below it.
        orx2 = rx2Temp - margin;
        while (orx2 > LONGITUDE_CONTINUOUS_MAX) orx2 -= LONGITUDE_RANGE;
        rx2Temp = orx2 + margin;
        rx1Temp = rx2Temp - rxDelta;

        // update orx1 and orx2 appropriately when you hit the -180 or 540 longitude boundaries,
        // because
        // you will be rolling the borders of the graph.
        orx1 = orx2 - LONGITUDE_RANGE;

        rx2Temp = orx2 + margin;
        rx1Temp = rx2Temp - rxDelta;

        rstk[0] = rx1Temp;
        rstk[1] = rx2Temp;
      }
      if (ry1Temp < ory1) {
        ry1Temp = ory1;
        ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
      }
      if (ry2Temp > ory2) {
        ry2Temp = ory2;
        ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
      }

      /* Reset the bounds - global and local */
      setOuterLimits(getOuterBounds());
      setViewLimits(this.getViewLimits());

    }
    return new double[] {rx1Temp, rx2Temp, ry1Temp, ry2Temp};
  }

  /**
   * Zoom in by the pre-set level (default 50%).
   */
  public boolean zoomIn() {
    return zoomIn(getZoomPercentage());
  }

  /**
   * Zoom in by the percentage defined. This must be between 0-1, with zooming in more
   * when the percentage is closer to 1.
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomIn(float percent) {
    // Ensure the percentage is between 0-1, then adjust to the zoom in/out ratio.
    percent = checkZoomPercent(percent);
    // The span is multiplied by 1-percent: 0.5 halves it, and 0.8 leaves 20% of it. zoomIn(-1) is
    // not a revert, because checkZoomPercent turns -1 into 0.5.
    percent = 1 - percent;
    return zoomInOut(percent);
  }

  /**
   * Zoom out by the pre-set level (default 50%).
   */
  public boolean zoomOut() {
    return zoomOut(getZoomPercentage());
  }

  /**
   * Zoom out by the percentage defined. This must be between 0-1, with zooming out less
   * when the percentage is closer to 0.
   *
   * <p>When you pass -1 for the percentage, it reverts zoom to the original state.</p>
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomOut(float percent) {
    // If the plot is totally zoomed out, don't zoom out any more.
    double p = .00001; // account for rounding error.
    if ((rx1 < orx1 + p && rx1 > orx1 - p) && (rx2 < orx2 + p && rx2 > orx2 - p)
        && (ry1 < ory1 + p && ry1 > ory1 - p) && (ry2 < ory2 + p && ry2 > ory2 - p)) return false;
    // -1 must be passed on before checkZoomPercent, which would turn it into 0.5. Because the
    // full-zoom-out test runs first, a revert is refused when the view already matches the outer
    // bounds.
    if (percent == -1) return zoomInOut(percent);

    // Ensure the percentage is between 0-1, then adjust to the zoom in/out ratio.
    percent = checkZoomPercent(percent);
    // The span is multiplied by 1/(1-percent): 0.5 doubles it, and 0.8 makes it five times wider.
    percent = (1 / (1 - percent));
    return zoomInOut(percent);
  }

  /**
   * Checks that the passed in percentage is between 0 and 1 (exclusive), and sets it to the
   * default if it is not.
   * @param percent The percentage in question.
   */
  private float checkZoomPercent(float percent) {
    // Both 0 and 1 are rejected. The fallback is the constant 0.5, not the stored zoomPercent.
    if (percent <= 0 || percent >= 1) {
      Shell.warning("Invalid percentage: " + percent +
          ". ZOOM IN/OUT percentages must be greater than 0 and less than 1. Setting to default: " +
          0.5f);
      percent = 0.5f;
    }
    return percent;
  }

  /**
   * Do a zoom in or out.
   * @param percent Percent to zoom in or out. Less than one is zoom in. Greater than one is zoom out.
   * @return Returns true if the zoom was successful.
   */
  private boolean zoomInOut(float percent) {
    boolean ok = true;

    // If the percentage is -1, zoom all the way out, revert state.
    if (percent == -1) {
      // rstk[0..5] hold x1, x2, y1, y2, z1, z2; revert copies them back and resets both zoom
      // levels to 0.
      rx1 = rstk[0]; rx2 = rstk[1]; ry1 = rstk[2]; ry2 = rstk[3]; rz1 = rstk[4]; rz2 = rstk[5];
      setViewLimits("X1", rx1); setViewLimits("X2", rx2); setViewLimits("Y1", ry1); setViewLimits("Y2", ry2);
      setViewLimits("Z1", rz1); setViewLimits("Z2", rz2);
      zoomed = false;
      setup();
      refresh();
      reset(-1);
      lastLevel = level = 0;
      return true;
    }

    double oldXDelta, oldYDelta, centerX, centerY, newXDelta, newYDelta;
    oldXDelta = Math.abs(rx2 - rx1);
    oldYDelta = Math.abs(ry2 - ry1);
    centerX = rx1 + oldXDelta / 2;
    centerY = ry1 + oldYDelta / 2;
    newXDelta = oldXDelta * percent;
    newYDelta = oldYDelta * percent;

    /* center the zoom on the mouse, else zoom about the center of the current view */
    boolean centeringOnMouse = false;

    // Calculate the new minimum and maximum x and y for the plot.
    double rx1New, rx2New, ry1New, ry2New;
    rx1New = rx1;
    rx2New = rx2;
    ry1New = ry1;
    ry2New = ry2;
    if (useMousePosition) {
      // Zoom with respect to the mouse.
      // Calculate the center of the plot based on the location of the mouse.
      int mousePixelX =
          (int) MouseInfo.getPointerInfo().getLocation().getX() - panel.getLocationOnScreen().x;
      int mousePixelY =
          (int) MouseInfo.getPointerInfo().getLocation().getY() - panel.getLocationOnScreen().y;
      Position mousePos = getPosition(mousePixelX, mousePixelY);
      // Mouse centering applies only when the pointer lies strictly inside both the current view
      // and the outer bounds; otherwise the zoom falls back to the view center.
      centeringOnMouse =
          mousePos.x > Math.max(orx1, rx1) && mousePos.x < Math.min(orx2, rx2)
              && mousePos.y > Math.max(ory1, ry1) && mousePos.y < Math.min(ory2, ry2);
      if (centeringOnMouse) {
        boolean onLeft = (mousePos.x - rx1 < rx2 - mousePos.x);
        boolean onTop = (mousePos.y - ry1 < ry2 - mousePos.y);
        if (onLeft) {
          // The edge nearer the mouse moves toward it by the zoom ratio, so the mouse keeps its
          // relative place in the view. With rx1=0, rx2=100, the mouse at 20 and percent 0.5, the
          // new range is 10..60, and 20 stays 20% from the left.
          rx1New = mousePos.x - percent * (mousePos.x - rx1);
          rx2New = rx1New + newXDelta;
        } else {
          rx2New = mousePos.x + percent * (rx2 - mousePos.x);
          rx1New = rx2New - newXDelta;
        }
        if (onTop) {
          ry1New = mousePos.y - percent * (mousePos.y - ry1);
          ry2New = ry1New + newYDelta;
        } else {
          ry2New = mousePos.y + percent * (ry2 - mousePos.y);
          ry1New = ry2New - newYDelta;
        }
      }
    }

    if (!centeringOnMouse) {
      // Zoom with respect to the center of the current zoom.
      rx1New = centerX - newXDelta / 2;
      rx2New = centerX + newXDelta / 2;
      ry1New = centerY - newYDelta / 2;
      ry2New = centerY + newYDelta / 2;
    }
    // If the new range is empty, leave the view unchanged.
    if (ry1New - ry2New == 0 || rx1New - rx2New == 0) return true;
    rx1 = rx1New;
    rx2 = rx2New;
    ry1 = ry1New;
    ry2 = ry2New;

    // Ensure zoom does not go out of max range for the plot.
    if (rstk[0] < rstk[1]) {
      if (rx1 < rstk[0]) {
        rx1 = rstk[0];
        ok = false;
      }
      if (rx2 > rstk[1]) {
        rx2 = rstk[1];
        ok = false;
      }
    } else {
      if (rx1 > rstk[0]) {
        rx1 = rstk[0];
        ok = false;
      }
      if (rx2 < rstk[1]) {
        rx2 = rstk[1];
        ok = false;
      }
    }
    if (rstk[2] < rstk[3]) {
      if (ry1 < rstk[2]) ry1 = rstk[2];
      if (ry2 > rstk[3]) ry2 = rstk[3];
    } else {
      if (ry1 > rstk[2]) ry1 = rstk[2];
      if (ry2 < rstk[3]) ry2 = rstk[3];
    }
    setViewLimits("X1", rx1);
    setViewLimits("X2", rx2);
    setViewLimits("Y1", ry1);
    setViewLimits("Y2", ry2);

    // zoomed tells whether the zoom stayed inside the x limits saved in rstk.
    zoomed = ok;
    setup();
    refresh();
    return ok;
  }

  /**
   * Zoom to the given boundaries, recording the zoom in the history.
   *
   * @param rxy
   *          The boundaries of the zoom [x1, x2, y1, y2].
   *
   * @param mode
   *          The mode of zoom behaviour.
   */
  public boolean zoom(Object rxy, int mode) {
    return zoom(rxy, mode, true);
  }

}
