/*
 * Holds the attributes a plot uses to draw a line: a type bit mask, thickness and its stroke,
 * point radius, colors, font, and symbol settings. updateGraphics applies them to a Graphics. Each
 * setter returns early on an unchanged value and otherwise calls refresh, which raises needRefresh
 * until a consumer clears it. configure opens a menu, and processMessage handles its picks by
 * opening prompts and value dialogs; their answers return as named messages routed to the setters.
 * Symbol size, fill and heading are kept both locally and in the current Symbol, and the getters
 * read the Symbol whenever one is set.
 */
package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Time;

/**
 * <p>
 * Plotting attributes for line. Contains only attributes, no geometry.
 */
public class Line implements MessageHandler
{

  /**
   * Comma lists that Parser.mask and mask2s use to convert between names and bit masks. The order
   * of typeList matches SOLID through SYMBOL.
   */
  public final static String fontStyleList = "Bold,Italic";
  public final static String typeList = "Solid,Point,Dot,Fill,Bar,Symbol";

  // Types
  public static final int SOLID = 1;
  /**
   * Distinct powers of two, so several types can be combined in one type mask.
   */
  public static final int POINT = 2;
  public static final int DOT = 4;
  public static final int FILL = 8;
  public static final int BAR = 16;
  public static final int SYMBOL = 32;

  // BasicStroke properties (normal flat solid line)
  private static final BasicStroke DEF_STROKE
    = new BasicStroke(
      1.0f,
      BasicStroke.CAP_ROUND,
      BasicStroke.JOIN_ROUND,
      1.0f,
      null,
      0.0f);
  /**
   * Also used when setFont receives null.
   */
  private static final Font DEF_FONT = new Font("Monospaced", Font.PLAIN, 12);
  // Internals
  private MPlot MP = null;
  /**
   * Line width in pixels. Both the setter and getThickness keep it at least 1.
   */
  private int thickness = 1;
  private Font font = DEF_FONT;
  private int type = SOLID;
  private int radius = 2;
  private Color color = MColor.DEFAULT_COLOR;
  private Symbol symbol = null;
  /**
   * These symbol values are used while symbol is null and are copied into any symbol installed by
   * setSymbol.
   */
  private int symbolSize = 6;
  private boolean symbolFill = false;
  /**
   * Heading in degrees within 0..360. The angle in degrees is 360 minus the heading.
   */
  private float symbolHeading = 0.0f;

  /**
   * Null means getFillColor falls back to color.
   */
  private Color fillColor = null;

  /**
   * Rebuilt by updateStroke whenever the thickness changes.
   */
  private BasicStroke stroke = DEF_STROKE;
  // User data
  private Drawable parent = null;
  // Set whenever an attribute changes; cleared by the consumer
  private boolean needRefresh = false;

  public Line()
  {
    this(null, null);
  }

  public Line(Layer layer)
  {
    // Takes the plot from the layer and uses the layer as parent.
    this(layer.MP, layer);
  }

  public Line(Drawable parent)
  {
    this(null, parent);
  }

  private Line(MPlot mp, Drawable parent)
  {
    MP = mp;
    this.parent = parent;
  }

  /**
   * <p>copy constructor
   */
  private Line(Line line)
  {
    // The font, stroke, symbol and parent objects are shared with the source rather than
    // duplicated. The pending refresh flag is carried over too.
    MP = line.MP;
    thickness = line.thickness;

    font = line.font;
    stroke = line.stroke;

    parent = line.parent;
    type = line.type;

    radius = line.radius;
    color = line.color;
    symbol = line.symbol;
    symbolSize = line.symbolSize;
    symbolFill = line.symbolFill;
    symbolHeading = line.symbolHeading;
    fillColor = line.fillColor;

    needRefresh = line.needRefresh;
  }

  public Line copy()
  {
    return new Line(this);
  }

  public boolean getNeedRefresh()
  {
    return needRefresh;
  }

  public void clearNeedRefresh()
  {
    needRefresh = false;
  }

  public void refresh()
  {
    needRefresh = true;
  }

  public void configure()
  {
    // The current type mask is the initial selection in TOGGLE mode. Items ending in '>' open a
    // sub-dialog through processMessage.
    new GMenu(MP, "Line.cfg",
      "Solid,Point,Dot,Fill,Bar,Symbol,Thickness>,Radius>,SymbolMenu>,SymbolName>,SymbolSize>,SymbolAngle>,Color>,FillColor>,SymbolFill>,FontSize>,FontStyle>,Query",
      type, GMenu.TOGGLE, this);
  }

  @Override
  public int processMessage(Message msg)
  {
    if (msg.name.equals("LINE.CFG"))
    {
      // Snapshot of the symbol state that seeds the dialogs, with defaults when no symbol is set.
      // The fill uses a local code: 1 filled, 2 unfilled, 0 no symbol.
      String symbolName = symbol != null ? symbol.getName() : "NULL";
      int symbolSize = symbol != null ? symbol.getSize() : 16;
      int symbolAngle = symbol != null ? (int) Math.toDegrees(symbol.getAngle()) : 0;
      int symbolFill = symbol != null ? (symbol.isFilled() ? 1 : 2) : 0;
      int symbolIndex = Parser.find(
        "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None",
        symbolName, 0);
      String colorName = MColor.toString(color);
      String fillColorName = MColor.toString(fillColor);
      // msg.data is the chosen item, matched against upper-case names. Any other item is a type
      // name and goes to setType with msg.info.
      String s = (String) msg.data;
      if (s.equals("COLOR>"))
        new GPrompt(MP, "Color", colorName, 0, this);
      else if (s.equals("FILLCOLOR>"))
        new GPrompt(MP, "FillColor", fillColorName, 0, this);
      else if (s.equals("THICKNESS>"))
        new GValue(MP, "Thickness", thickness, 0, 16, 1, 0, this);
      else if (s.equals("RADIUS>"))
        new GValue(MP, "Radius", radius, 0, 16, 1, 0, this);
      else if (s.equals("SYMBOLNAME>"))
        new GPrompt(MP, "Symbol", symbolName, 0, this);
      else if (s.equals("SYMBOLSIZE>"))
        new GValue(MP, "SymbolSize", symbolSize, 0, 48, 1, 0, this);
      else if (s.equals("SYMBOLANGLE>"))
        new GValue(MP, "SymbolAngle",
          symbolAngle, 0, 360, 15, 0, this);
      else if (s.equals("SYMBOLMENU>"))
        new GMenu(MP, "Symbol",
          "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None",
          symbolIndex, 0, this);
      else if (s.equals("SYMBOLFILL>"))
        new GMenu(MP, "SymbolFill", "On,Off", symbolFill, 0, this);
      else if (s.equals("FONTSIZE>"))
        new GValue(MP, "FontSize", getFontSize(), 8.0f, 48.0f, 1.0f, 0, this);
      else if (s.equals("FONTSTYLE>"))
        new GMenu(MP, "FontStyle", "Bold,Italic",
          getFontStyleInt(), GMenu.TOGGLE, this);
      else if (s.equals("QUERY"))
        new GQuery(parent, "Line on " + parent.getName(), this, 0,
          this);
      else
        setType(msg.info);
    }
    else if (msg.name.equals("FONTSIZE"))
      setFontSize(Convert.o2f(msg.data));
    else if (msg.name.equals("FONTSTYLE"))
      setFontStyle(Convert.o2s(msg.data));
    else if (msg.name.equals("RADIUS"))
      setRadius(Convert.o2l(msg.data));
    else if (msg.name.equals("THICKNESS"))
      setThickness(Convert.o2l(msg.data));
    else if (msg.name.equals("SYMBOLSIZE"))
      setSymbolSize(Convert.o2l(msg.data));
    else if (msg.name.equals("SYMBOLANGLE"))
      setSymbolAngleDeg(Convert.o2l(msg.data));
    else if (msg.name.equals("SYMBOLFILL"))
      setSymbolFill(
        ((String) msg.data).equalsIgnoreCase("On"));
    else if (msg.name.equals("SYMBOL"))
    {
      // The symbol is set without a refresh, and the SYMBOL bit is set directly rather than
      // through setType. pauseThenRefresh then supplies the single refresh.
      setSymbol((String) msg.data, false);
      if (symbol != null)
        type |= SYMBOL;
      pauseThenRefresh(0.125);
    }
    else if (msg.name.equals("COLOR"))
      setColor((String) msg.data);
    else if (msg.name.equals("FILLCOLOR"))
      setFillColor(msg.data);
    else return (-1);
    // 0 tells the caller the message was handled; -1 means the name was not recognised.
    return (0);
  }

  /**
   * Refresh after a short pause.
   */
  private void pauseThenRefresh(double pauseTime)
  {
    Time.sleep(pauseTime);
    refresh();
  }

  public int getThickness()
  {
    return Math.max(1, thickness);
  }

  public void setThickness(int value)
  {
    // A value below 1 becomes 1, so 0 and 1 both mean width 1. The stroke is rebuilt before
    // refresh so the next updateGraphics uses the new width.
    value = Math.max(1, value);
    if (value == thickness)
      return;
    thickness = value;
    updateStroke();
    refresh();
  }

  public int getTypeInt()
  {
    return (type);
  }

  public boolean isTypeSet(int value)
  {
    return ((type & value) != 0);
  }

  public String getType()
  {
    return Parser.mask2s(typeList, getTypeInt());
  }

  public void setType(int value)
  {
    if (value == type)
      return;
    // Turning on the SYMBOL bit with no symbol installs a Cross, so symbol drawing always has a
    // shape.
    if (symbol == null && (value & SYMBOL) != 0)
      symbol = new Symbol.Cross();
    type = value;
    refresh();
  }

  public void setType(String value)
  {
    // Names are parsed against typeList, starting from the current mask.
    setType(Parser.mask(typeList, value, type));
  }

  public int getRadius()
  {
    return radius;
  }

  public void setRadius(int value)
  {
    // Negative radii are clamped to 0.
    value = Math.max(0, value);
    if (value == radius)
      return;
    radius = value;
    refresh();
  }

  public boolean isSymbolOn()
  {
    return ((type & Line.SYMBOL) != 0);
  }

  public Symbol getSymbol()
  {
    return symbol;
  }

  public void setSymbol(Object val)
  {
    setSymbol(val, true);
  }

  public void setSymbol(Object val, boolean doRefresh)
  {
    // The same resolved instance means no change. Size, fill and angle are read before the swap
    // and reapplied to the new symbol so they carry over.
    Symbol sym = Symbol.getSymbol(val);
    if (sym == symbol)
      return;
    int size = getSymbolSize();
    boolean fill = getSymbolFill();
    float ang = getSymbolAngle();
    symbol = sym;
    setSymbolSize(size);
    setSymbolFill(fill);
    setSymbolAngle(ang);
    if (doRefresh)
      refresh();
  }

  public final void setSymbol(String value)
  {
    setSymbol(Symbol.get(value, 6), true);
  }

  public final void setSymbol(String value, boolean doRefresh)
  {
    setSymbol(Symbol.get(value, 6), doRefresh);
  }

  public Color getColor()
  {
    return color;
  }

  /**
   * Set a color by a string name.
   * @param value the name of a color
   */
  public void setColor(String value)
  {
    setColor((Object) value);
  }

  public final void setColor(int index)
  {
    setColor(MColor.getColorByIndex(index));
  }

  public void setColor(Object value)
  {
    // An empty string is ignored. An equal color returns before refresh.
    if (value instanceof String && value.toString().length() == 0)
      return;
    Color c = MColor.getColor(value);
    if (c.equals(color))
      return;
    color = c;
    refresh();
  }

  public Color getFillColor()
  {
    Color usedColor = fillColor != null ? fillColor : color;
    return (usedColor);
  }

  public void setFillColor(Object value)
  {
    // Null or empty clears the override, and refreshes only if an override existed.
    if (StringUtil.isNullOrEmpty(value))
    {
      if (fillColor == null)
        return;
      fillColor = null;
    }
    else
    {
      Color c = MColor.getColor(value);
      if (c.equals(fillColor))
        return;
      fillColor = c;
    }
    refresh();
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font value)
  {
    // null restores DEF_FONT. The comparison is by reference, so an equal but distinct Font still
    // triggers a refresh.
    if (value == null)
      value = DEF_FONT;
    if (value == font)
      return;
    font = value;
    refresh();
  }

  public float getFontSize()
  {
    return getFont().getSize2D();
  }

  public void setFontSize(float size)
  {
    // Sizes below 1 become 1. deriveFont(float) keeps the current style.
    size = Math.max(1, size);
    if (getFontSize() == size)
      return;
    setFont(getFont().deriveFont(size));
  }

  protected int getFontStyleInt()
  {
    return getFont().getStyle();
  }

  protected void setFontStyleInt(int style)
  {
    if (style == getFontStyleInt())
      return;
    // deriveFont(int) changes only the style and keeps the size.
    setFont(getFont().deriveFont(style));
  }

  public final String getFontStyle()
  {
    return Parser.mask2s(fontStyleList, getFontStyleInt());

  }

  public final void setFontStyle(String style)
  {
    // A null style keeps the current mask, so setFontStyleInt returns without change.
    int mask = getFontStyleInt();
    if (style != null)
      mask = Parser.mask(fontStyleList, style, mask);
    setFontStyleInt(mask);
  }

  public void setSymbolSize(int size)
  {
    // Compared with the effective size, which is the symbol's when one is set. It is also stored
    // locally so it survives while no symbol is set.
    if (getSymbolSize() == size)
      return;
    if (symbol != null)
      symbol.setSize(size);
    symbolSize = size;
    refresh();
  }

  public int getSymbolSize()
  {
    return symbol == null ? symbolSize : symbol.getSize();
  }

  public void setSymbolFill(boolean fill)
  {
    if (getSymbolFill() == fill)
      return;
    if (symbol != null)
      symbol.setFilled(fill);
    symbolFill = fill;
    refresh();
  }

  public boolean getSymbolFill()
  {
    return symbol == null ? symbolFill : symbol.isFilled();
  }

  public final void setSymbolAngleDeg(float deg)
  {
    // Angles run opposite to headings: 90 degrees becomes heading 270, and 0 becomes 360, which
    // the wrap turns into 0.
    setSymbolHeading(360.0f - deg);
  }

  public float getSymbolAngleDeg()
  {
    return 360.0f - getSymbolHeading();
  }

  public void setSymbolAngle(float radians)
  {
    // Converts radians to degrees, so π/2 gives 90 degrees.
    setSymbolAngleDeg(radians * (180.0f / (float) Math.PI));
  }

  public float getSymbolAngle()
  {
    return getSymbolAngleDeg() * ((float) Math.PI / 180.f);
  }

  public final void setSymbolHeading(float deg)
  {
    // wrap 0..360
    if (deg >= 360.0f)
      deg %= 360.0f;
    // unwrap negative angles
    if (deg < 0.0f)
      deg = 360.0f - (-deg % 360.0f);
    // For example, -90 becomes 360 - 90 = 270, and 725 wraps to 5.
    if (getSymbolHeading() == deg)
      return;
    // apply
    if (symbol != null)
      symbol.setHeading(deg);
    symbolHeading = deg;
    refresh();
  }

  public final float getSymbolHeading()
  {
    return symbol == null ? symbolHeading : symbol.getHeading();
  }

  public void setPlot(MPlot plot)
  {
    MP = plot;
  }

  public MPlot getPlot()
  {
    return MP;
  }

  public void setParent(Drawable parent)
  {
    this.parent = parent;
  }

  public Drawable getParent()
  {
    return parent;
  }

  // --- Helper stuff ---

  /**
   * <b>INTERNAL USE ONLY</b>
   */
  void updateGraphics(Graphics g)
  {
    // The stroke is applied only when the Graphics is a Graphics2D. Color and font are always set.
    g.setColor(color);
    g.setFont(font);
    if (g instanceof Graphics2D)
      ((Graphics2D) g).setStroke(stroke);
  }

  private void updateStroke()
  {
    float width = getThickness();
    int cap = BasicStroke.CAP_ROUND;
    int join = BasicStroke.JOIN_ROUND;
    float limit = 1.0f;
    float dash[] = null;
    float phase = 0.0f;
    // Round caps and joins with no dash, matching DEF_STROKE except for the width.
    stroke = new BasicStroke(width, cap, join, limit, dash, phase);
  }
}// class Line
