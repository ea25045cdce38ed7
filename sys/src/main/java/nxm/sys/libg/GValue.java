package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Format;
import nxm.sys.lib.Message;
import nxm.sys.lib.Time;

/**
 * GValue - Numeric Value selection widget
 * @category GUI
 * @nxm.classterm WidgetPanel
 */
public class GValue extends GWidget implements ActionListener {
	// configuration flags
	public static final String flagsList = GWidget.flagsList +
			",NoNumb,Slider,Gauge,VuMeter,Minimum,Maximum,Percent,Hex,Discrete,MsgOnDrag,RightJustify";

	public static final int NOTEXT		= 0x100;
	public static final int SLIDER		= 0x200;
	public static final int GAUGE		= 0x400;
	public static final int VUM			= 0x800;
	public static final int MINIMUM		= 0x1000;
	public static final int MAXIMUM		= 0x2000;
	public static final int PERCENT		= 0x4000;
	public static final int HEX			= 0x8000;
	public static final int DISCRETE	= 0x10000;
	public static final int MSGONDRAG	= 0x20000;
	public static final int RIGHTJUSTIFY= 0x40000;

	private MJTextField jtexti;
	private String sval;
	private double val;
	private double minVal, maxVal, deltaVal;
	private boolean edit;
	private boolean dragValue;
	private char datatype = 'D';
	private MBox bp, bt, bc;
	private int digits; //digits of precision
	private int pw;		//prompt pixel width
	private Format nf;
	private int mouseMode = 0;
	private boolean waiting = false;

	/**
	 * Construct a GValue with the default type D (double)
	 * @param parent parent
	 * @param name name
	 * @param val initial value and default value for type
	 * @param min minimum value
	 * @param max maximum value
	 * @param delta step delta value
	 * @param flags flags
	 * @param mh handler of the messages
	 */
	public GValue(Object parent, String name, double val, double min, double max, double delta, int flags, MessageHandler mh) {
		this(parent, name, val, min, max, delta, 'D', flags, mh);
	}

	/**
	 * Construct a GValue with the default type F (float)
	 * @param parent parent
	 * @param name name
	 * @param val initial value and default value for type
	 * @param min minimum value
	 * @param max maximum value
	 * @param delta step delta value
	 * @param flags flags
	 * @param mh handler of the messages
	 */
	public GValue(Object parent, String name, float val, float min, float max, float delta, int flags, MessageHandler mh) {
		this(parent, name,(double) val,(double) min,(double) max,(double) delta,'F', flags, mh);
	}

	/**
	 * Construct a GValue with the default type L (integer)
	 * @param parent parent
	 * @param name name
	 * @param val initial value and default value for type
	 * @param min minimum value
	 * @param max maximum value
	 * @param delta step delta value
	 * @param flags flags
	 * @param mh handler of the messages
	 */
	public GValue(Object parent, String name, int val, int min, int max, int delta, int flags, MessageHandler mh) {
		this(parent, name,(double) val,(double) min,(double) max,(double) delta,'L', flags, mh);
	}

	/**
	 * Construct a GValue
	 * @param parent parent
	 * @param name name
	 * @param val initial value and default value for type
	 * @param min minimum value
	 * @param max maximum value
	 * @param delta step delta value
	 * @param type type of number (D,F,L or T)
	 * @param flags flags
	 * @param mh handler of the messages
	 */
	public GValue(Object parent, String name, double val, double min, double max, double delta, char type, int flags, MessageHandler mh) {
		super("GValue", parent, name, flags, mh);
		// open sizes the widget before addTo places it.
		open(name, val, min, max, delta, type);
		addTo(parent);
	}

	public void open(String name, double val, double min, double max, double delta, char type) {
		super.open();
		minVal = min;
		maxVal = max;
		deltaVal = delta;
		this.val = val;
		datatype = type;
		pw = stringWidth(title);
		setupTextField();
		// Width is recomputed by setup when setFormat runs below.
		pos.w = 0;
		nf = new Format();
		if(datatype == 'T')
			setFormat("HH:MM:SS");
		else if(datatype == 'L')
			setFormat("#0");
		else
			setFormat("##0.###E0");
	}

	public void setupTextField() {
		// The text field exists only when this flag is clear; setWidgetTheme uses the same test.
		if(!is(Integer.MIN_VALUE)) {
			jtexti = new MJTextField("", 20);
			jtexti.setFont(font);
			jtexti.setForeground(theme.cwfg);
			jtexti.setBackground(theme.cwbg);
			jtexti.addActionListener(this);
		}
	}

	public void setWidgetTheme(Object themeObj) {
		super.setWidgetTheme(themeObj);
		if(!is(Integer.MIN_VALUE)) {
			jtexti.setForeground(theme.cwfg);
			jtexti.setBackground(theme.cwbg);
		}
	}

	/**
	 * Format using NumberFormat formatting strings
	 * 0 = 1 digit (must have)
	 * # = 1 digit (optional unless necessary for preceding 0's)
	 * * = Fill character - allow digit substitution
	 * F = First fill digit - overrides *
	 * . = decimal point
	 * , = placeholder for thousand comma (may only occur in integer portion)
	 * E = exponential notation follows (null removes exponential notation)
	 * [!^;exp] = set 3 digit exponent increment: ! = unit ^=1024
	 * : = minute:second format for HH:MM:SS format
	 * Any other character is treated as a string literal
	 * @param format format string as above or null (for exponential)
	 */
	public void setFormat(String format) {
		setFormat(format, null);
	}

	/**
	 * Set format string also specifying unit multiplier
	 * @param format format string or null (to auto-format as above)
	 * @param unitMult unit multiplier Int2("0:0.001")=(m)illi, Int2("20.07.2^-16")=GPS Block2F
	 */
	public void setFormat(String format, Object unitMult) {
		// A null or empty format leaves the current format and layout unchanged.
		if(format == null || format.length() == 0) return;
		digits = format.length(); //ignore fill character, decimal point, etc
		// Character count plus two sets the text width used in setup. For example, "##0.###E0"
		// gives 11 character widths.
		digits += 2; // back door expectation of exponential conversion
		nf.setFormat(format);
		if(unitMult != null)
			nf.setExp(unitMult);
		else
			nf.setExp(minVal, maxVal);
		setup();
		// Clearing sval defeats the early return in setValue, so the value is reformatted with the
		// new format.
		sval = null;
		setValue(val, 0);
	}

	/**
	 * Get format string
	 * @return format string as set in setFormat()
	 */
	public String getFormat() {
		return nf.getFormat();
	}

	public void setup() {
		if (is(32))
			bw = 0;
		else
			bw = 4;
		// Height drops by compression except while editing. Boxes run left to right: prompt (bp),
		// diamond (bc), value text (bt).
		int h = th + ta - (edit? 0:compression);
		int w = tw * digits + ((units != null) ? tw * (1 + units.length()) : 0);
		bp = 		new MBox(bw + tw, bw, pw, h);
		bc = 		new MBox(bp.x + bp.w , bw, th + tw, h);
		bt = 		new MBox(bc.x + bc.w , bw + h / 2 - th / 2, w, th);
		pos.w =  	bt.x + bt.w + tw + bw;
		pos.h =  	h + bw + bw;
		// A fixed width wider than needed stretches the value box to the right edge.
		if(fixWidth > pos.w) {
			pos.w = fixWidth;
			bt.w  = pos.w - bt.x - bw - tw;	//Move value to right edge of box
		}
		layout();
	}

	public void resize(int mode) {
		super.resize(mode);
		// After the parent resize, the value box is stretched to the new right edge and the editor
		// is repositioned.
		bt.w = pos.w - bt.x - bw - tw; //Move value to right edge of box
		placeTextInput(bc, jtexti);
	}

	/**
	 * @deprecated Use widget refresh() instead
	 */
	public void paint() { refresh(); }

	/**
	 * paintComponent
	 * @param g graphics
	 */
    @ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
		int ty = pos.h / 2 + ta / 2;
		shadowbox(g, 0, 0, pos.w, pos.h, -2, 0);
		setColor(g, theme.cwti);
		setTextClip(g, panel, title, bp.x);
		g.drawString(title, bp.x, ty);
		g.setColor(theme.cwfg);
		// While editing, the text field covers the value, so only the frame and title are drawn.
		if (edit) return;
		boolean sat = is(SLIDER) && !is(NOTEXT); //slider adj text
		// A slider under visible text needs 3 extra pixels.
		setValueBox(bt.x - 3, bt.y, bt.w + 5, bt.h + (sat ? 3 : 0));
		if(!is(GAUGE | SLIDER))
			drawValueBox(g, 1);
		if (is(GAUGE) && maxVal > minVal) {
			shadowbox(g, bt.x - 2, bt.y + 1, bt.w + 4, bt.h, 0);
			// Fill width is proportional to val. For example, val 25 in 0..100 with bt.w 200 fills
			// 50 pixels.
			int ip = (int) (bt.w * (val - minVal) / (maxVal - minVal));
			setColor(g, theme.cwfh);
			g.fillRect(bt.x, bt.y + 3, ip, bt.h - 4);
		}
		if (is(SLIDER)) {
			// A degenerate range puts the slider at its midpoint.
			double p = maxVal > minVal ? (val - minVal) / (maxVal - minVal) : 0.5;
			sliderbox(g, bt.x, bt.y + (sat ? bt.h : bt.h / 2), bt.w, 0, p, 0);
		}
		if (is(VUM) && maxVal > minVal) {
			shadowbox(g, bt.x - 2, bt.y + 1, bt.w + 4, bt.h, 0);
			double f = (val - minVal) / (maxVal - minVal);
			// With bt.w 200: fills under 16 pixels change color and get an outline, fill past 160
			// pixels is overpainted, and past 180 pixels a third color is used.
			int i1  = (int) (bt.w * 0.08); //Danger level
			int ip  = (int) (bt.w * f);
			int i3   = (int) (bt.w * 0.80);
			int i3a  = (int) (bt.w * 0.90);
			int bump = 5;
			setColor(g, MColor.getColor(ip < i1?0xa0a000:0x008000));
			g.fillRect(bt.x, bt.y + 3, ip, bt.h - 4);
			//Brown stuff over scale red
			if (ip > i3) {
				setColor(g, MColor.getColor(ip > i3a?0x801000:0xa0a000));
				g.fillRect(bt.x + i3, bt.y + 3, ip - i3, bt.h - 4);
			}
			if (ip < i1)
				g.drawRect(bt.x+1, bt.y + 3, bt.w - 2, bt.h - 4);
			setColor(g, theme.cwbs);
			// Tick lines every 5 pixels across the meter.
			for(int i = bt.x + bump -1; i < bt.x + bt.w; i += bump) // All button (disabled) color
				g.drawLine(i, bt.y + 4, i, bt.y + bt.h - 2);
		}
		if (is(NOTEXT))
			nf.setDigitPos(-1);
		else {
			String ts = sval;
			int tsx = 0;
			if (is(MINIMUM)) ts = "" + nf.form(minVal) + " / " + ts;
			if (is(MAXIMUM)) ts += " / " + nf.form(maxVal);
			if (units != null && units.length() > 0) ts += " " + units;
			// VUM blanks the text, but PERCENT is appended afterwards, so only the percentage
			// shows.
			if (is(VUM))	ts = "";
			if (is(PERCENT)) ts += " | " + Convert.l2s((int)(100 * (val - minVal) / (maxVal - minVal))) + "%";
			if (is(RIGHTJUSTIFY)) {
				int textPixelLength = g.getFontMetrics().stringWidth(ts);
				// Right justification measures against fixWidth, not pos.w.
				tsx = fixWidth - textPixelLength - 5;
			} else
				tsx = bt.x;

			// Text is raised 2 pixels when it shares the box with a slider.
			if (sat) ty-=2;
			setColor(g, theme.cwfg);
			setTextClip(g, panel, ts, bt.x);
			g.drawString(ts, tsx, ty);
			int digit = nf.getDigitPos();
			// Only a digit character inside sval is underlined. The position assumes each
			// character is tw wide.
			if (digit >= 0 && digit < sval.length()) {
				setColor(g, theme.cwfh);
				char c = sval.charAt(digit);
				if (c >= '0' && c <= '9') {
					g.drawRect(bt.x + digit * tw, ty + 2, tw - 1, 1);
					String tmpstr = sval.substring(digit, digit + 1);
					setTextClip(g, panel, tmpstr, bt.x);
					g.drawString(tmpstr, bt.x + digit * tw, ty);
				}
				setColor(g, theme.cwfg);
			}
		}

		drawDiamond(g, bc.x + bc.w / 2, bc.y + bc.h / 2, tw * 2 / 3, mouseMode);
	}

	/**
	 * Set color of the GValue text field's selected text
	 */
	public void setSelectedTextColor(Color c) {jtexti.setSelectedTextColor(c); }

	/**
	 * get color of the GValue text field's selected text
	 */
	public Color getSelectedTextColor() { return jtexti.getSelectedTextColor(); }

	/**
	 * set color of the GValue text field's selection color
	 */
	public void setSelectionColor(Color c) { jtexti.setSelectionColor(c); }

	/**
	 * get color of the GValue text field's selection color
	 */
	public Color getSelectionColor() { return jtexti.getSelectionColor(); }

	/**
	 * Set color of the GValue text field's selected text
	 * @param color color string of the GValue text field's selected text (see class MColor)
	 */
	public void setSelectedTextColor(String color) {
		setSelectedTextColor(MColor.getColor(color));
	}

	/**
	 * get color string of the GValue text field's selected text
	 */
	public String getSelectedTextColorString() {
		return MColor.toString(getSelectedTextColor());
	}

	/**
	 * set color string of the GValue text field's selection color
	 */
	public void setSelectionColor(String c) {
		setSelectionColor(MColor.getColor(c));
	}

	/**
	 * get color of the GValue text field's selection color
	 */
	public String getSelectionColorString() { return MColor.toString(getSelectionColor()); }

	/**
	 * Action Performed - handle changes to component (may attempt to reformat)
	 * @param e ActionEvent (never null)
	 */
	public void actionPerformed(ActionEvent e) {
		String text = getTextFieldText();
		double value = val;
		try {
			if (!nf.isSimpleDateFormat())
				value = Convert.s2d(text); // allows exponential
			else {
				// The first four characters of the format are skipped; the remainder is the
				// pattern passed to Time.
				String pattern = nf.getFormat().substring(4);
				try {
					value = new Time(text, pattern).getSec();
				} catch (Exception ex) {
					// A plain number is accepted when the time pattern fails. If both parses fail,
					// the warning is shown and the old value is kept.
					value = Convert.s2d(text); // allows exponential
				}
			}
		} catch (Exception ex) {
			M.warning("You entered an invalid number = '" + text + "'");
		}
		panel.remove(jtexti);
		panel.requestFocus();
		// edit must be false before setup so the height regains its compression. setValue then
		// sends a message only if the value changed.
		edit = false;
		setup();
		setValue(value, 1);
	}

	/**
	 * send message and update monitor name value if any
	 */
	private void sendMessage() {
		Object value = getValue();
		// Results are updated even when the widget message is held back.
		if (is(536870912)) M.results.put(monitorName, value);
		if(!waiting) {
			setActionType();
			sendWidgetMessage(label, actionType, value);
		}
	}

	/**
	 * get current value as an Object
	 * @return value as an Object
	 */
	public Object getValue() {
		Object data = null;
		// Type T returns seconds as a double. Unknown types return null.
		if   (datatype == 'T') data = val;
		else if (datatype == 'D') data = val;
		else if (datatype == 'F') data = (float)val;
		else if (datatype == 'L') data = (int)val;
		return data;
	}

	/**
	 * Get value as a String
	 * @return value as displayed on screen
	 */
	public String getValueString() {
		return sval;
	}

	/**
	 * poll mechanism for GValue (Monitor)
	 * @return true indicating that the value has been updated and a message sent
	 */
	public boolean poll() {
		String monitorName = this.monitorName;
		double newval;
		if (monitorName == null || !is(536870912)) return false;
		newval = M.results.getD(monitorName);
		// poll sends its own message with action type -1 because setValue with 0 sends none.
		if (newval != val) {
			setActionType(-1);
			setValue(newval, 0);
			sendWidgetMessage(label, -1, getValue());
			return true;
		}
		return false;
	}

	/**
	 * Get mouse button legend for this widget
	 * @return mouse button legend for this widget
	 */
	public String getLegend() {
		String rm = "";
		if(! is(1)) rm = ",RM=Cancel";
		if (mouseMode == 0) {
			if(! is(1)) return "(MM=Configure,RM=Cancel)";
			else return "(MM=Configure)";
		}
		else if (mouseMode == 1) return "(LM=Inc" + rm + ")";
		else if (mouseMode == 2) return "(LM=Dec" + rm + ")";
		else if (mouseMode == 3) return "(MM=Configure" + rm + ")";
		else if (is(GAUGE | SLIDER)) return "(LM=Set,RM=Edit)";
		else return "(LM=SelectDigit,RM=Edit)";
	}

	/**
	 * Process Event (Basic pointer and keyboard event processor)
	 * @param name name
	 * @param info info
	 * @param data data
	 * @return -1 if not handled otherwise 1 (handled)
	 */
	public int processEventMessage(String name, int info, Object data) {
		if (name.equals("POINTER")) {
			int mm = 0;
//			If pointer exits component, stop active motion
			if(info < 0) 				mm = 0;
			else if (px > bc.x + bc.w) mm = 8;
			else if (px <= bc.x)       mm = 0;
			else if (py > bc.y + bc.h / 2) mm = 2;
			else mm = 1;
			if(mm != mouseMode) {
				mouseMode = mm;
				refresh(bc);
				// Forces the readout to redraw when the pointer leaves.
				if(info == 0) info = 1; //Redraw if pointer exiting
			}
			if (is(128) && Math.abs(info) == 9)
				refreshValue();
			formatReadOut(info);
		}
//		Clear dragbox on dragged null
		if (dragValue && name.equals("DRAGBOX")) {
			dragValue = false;
			return 1;
		}
		int drag    = name.equals("DRAG") ? info : 0;
		int button  = name.equals("BUTTON") ?info : 0;
		int keycode = name.equals("KEYPRESS") ? info : 0;
		if (button == 0 && keycode == 0 && drag == 0) return -1;
		if (button == 2 && px < bc.x)
			configure();
		else if (is(8))
			;
		else if (button >= 2 && px > bt.x && px < bt.x + bt.w) {
			String str = sval;
			if(datatype != 'T')
				if(datatype == 'L') str = Convert.l2s((int)val);
				else 				str = Convert.d2s(val);
			else
				if (nf.isSimpleDateFormat())  //Make edit field hh:mm:ss.sss
					str = new Time(val).toString(nf.getSdfDisplayPattern());
			jtexti.setText(str);
			edit = true;
			setup();
			panel.add(jtexti, 0);
			jtexti.requestFocus();
			placeTextInput(bc, jtexti);
			// Digit selection is cleared while editing.
			nf.setDigitPos(-1);
		} else if (button == 3 && !is(1)) {
			close();
		} else if (button > 0 && mouseMode != 0 && mouseMode != 8)	{
			// The step is the selected digit's increment when a digit is selected, otherwise
			// deltaVal. Only button 1 applies it.
			double dv = nf.isDigitSel() ? getUpDownDelta() : deltaVal;
			if(button == 1 && mouseMode == 2) dv = -dv;
			if(button == 3 && mouseMode != 2) dv = -dv;
			if(button == 1 && mouseMode != 3) setValue(val + dv, 1);
		} else if (button == 1 && mouseMode == 8) {
			if (is(GAUGE) ||
				is(VUM)||
			   (is(SLIDER) && (is(NOTEXT) || py > bt.y + bt.h - 4))) {		//Value select at pointer
				userAction = true;
				// Maps the pointer to the nearest step. For example, with range 0..100, delta 5,
				// bt.w 200 and pointer offset 53: 100*53/200/5 = 5.3, plus 0.5 gives 5 after
				// truncation, so the value is 25.
				setValue(minVal + deltaVal * (int)((maxVal - minVal) * (px - bt.x) / bt.w / deltaVal + 0.5), 1);
			}	else if (!is(NOTEXT)) {
				// Digit index from pixel offset. For example, offset 30 with tw 7 selects position
				// 4.
				nf.setDigitPos((px - bt.x) / tw);	//Select digit under pointer
				refresh(bbox);
			}
		} else if (is(GAUGE | SLIDER) && drag == 1 && mouseMode == 8) {
			userAction = true;
			setValue(minVal + deltaVal * (int)((maxVal - minVal) * (px - bt.x) / bt.w / deltaVal + 0.5), 1);
			// Marks the drag so the following DRAGBOX is swallowed.
			dragValue = true;
		} else if (keycode == KeyEvent.VK_UP) {
			double dv = nf.isDigitSel() ? getUpDownDelta() : deltaVal;
			setValue(val + dv, 1);
		} else if (keycode == KeyEvent.VK_DOWN) {
			double dv = nf.isDigitSel() ? getUpDownDelta() : deltaVal;
			setValue(val - dv, 1);
		} else if (keycode == KeyEvent.VK_LEFT) {
			// Left raises the digit position and Right lowers it; the format object interprets the
			// position.
			nf.incDigitPos();
			refresh(bbox);
		} else if (keycode == KeyEvent.VK_RIGHT) {
			nf.decDigitPos();
			refresh(bbox);
		} else if (keycode == KeyEvent.VK_ENTER && !is(1)) {
			close();
		}
		formatReadOut(1);
		return 1;
	}

	/**
	 * Step for the selected digit. A nonzero getDecPlacesHMS marks a separator position, which
	 * gets a zero step. Positions past it are shifted by one more, so with 2 decimal places
	 * position 4 uses getDigitInc(1) and position 1 uses getDigitInc(-1).
	 */
	private double getUpDownDelta() {
		double delta;
		if (!nf.isSimpleDateFormat()) { //Normal format string or exponential
			int decPlacesHMS = nf.getDecPlacesHMS();
			if (decPlacesHMS == 0)
				delta = nf.getDigitInc();
			else {
				int selected = nf.getDigitSel();
				if (selected == decPlacesHMS) {
					delta = 0;
				} else {
					int dotAdjustment = (selected > decPlacesHMS) ? 1 : 0;
					delta = nf.getDigitInc(selected - decPlacesHMS - dotAdjustment);
				}
			}
		} else {
			delta = deltaSimpleDateFormat(); // attempts to use SDF to compute dT
		}
		return delta;
	}

	/**
	 * Step for the selected date/time digit. The digit is replaced by 0 and by 1, both strings are
	 * parsed, and the time difference is the step. For "12:34:56" at position 6 the step is 10
	 * seconds.
	 */
	private double deltaSimpleDateFormat() {
		int pos = nf.getDigitPos();
		String charAtPos = "" + sval.charAt(pos);
		// A non-digit under the cursor gives a zero step.
		if (!charAtPos.matches("[0-9]"))
			return 0;
		boolean digitsAfter = pos < sval.length();
		String ending = digitsAfter ? sval.substring(pos + 1) : "";
		String val0 = sval.substring(0, pos) + 0 + ending;
		String val1 = sval.substring(0, pos) + 1 + ending;
		Time val0Time = new Time(val0, nf.getFormat().substring(4));
		Time val1Time = new Time(val1, nf.getFormat().substring(4));
		return val1Time.diff(val0Time);
	}

	/**
	 * Set current value
	 * @param value new value
	 */
	public void setValue(double value) { setValue(value, 0); }

	/**
	 * Set current value
	 * @param value new value
	 * @param actionType 0 = no message, 1 = send message on change, 2 = send message even if unchanged
	 */
	public void setValue(double value, int actionType) {
		if(maxVal > minVal) {
			// Clamping applies only when maxVal exceeds minVal. When maxVal is -1.0, only the
			// minimum is enforced.
			value = Math.max(minVal, maxVal == -1.0 ? value : Math.min(maxVal, value));
		}
		// Unchanged value returns early only when sval already exists and actionType is below 2.
		// Clamping happens first, so an out-of-range request that clamps to the current value also
		// returns here. DISCRETE snapping runs after this test.
		if (value == val && sval != null && actionType < 2) return;
		if (is(DISCRETE))
			value = minVal + Math.round((value - minVal) / deltaVal) * deltaVal;
		if (datatype == 'L')
			value = (double) Math.round(value);
		val = value;
		if (is(HEX))
			sval = Convert.l2x((int) value);
		else
			sval = nf.form(val);
		refresh(bbox);
		// While a drag is in progress and MSGONDRAG is clear, the message is held back.
		// sendMessage skips sending until mouseReleased clears waiting.
		if(dragging == 1 && !is(MSGONDRAG) && actionType >= 1)
			waiting = true;
		if (actionType >= 1)
			sendMessage();
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		// One held-back message is sent on release, carrying the latest value rather than every
		// intermediate one.
		if(waiting) {
			waiting = false;
			sendMessage();
		}
	}

	/**
	 * Set current value
	 * @param value new value (by String)
	 */
	public void setValue(String value) {
		setValue(Convert.s2d(value), 0);
	}

	/**
	 * setAction - 	"Inc" = increment,
	 * "Dec" = decrement,
	 * "Min" = minimum "Max" = maximum,
	 * "Mid" = mid
	 * otherwise set value to "value"
	 * @param value action to apply
	 */
	public void setAction(String value) {
		setActionType();
		// Every action uses type 2, so a message is sent even when the value does not change.
		if (value.equals("Inc"))		setValue(val + deltaVal, 2);
		else if (value.equals("Dec"))		setValue(val - deltaVal, 2);
		else if (value.equals("Min"))		setValue(minVal, 2);
		else if (value.equals("Max"))		setValue(maxVal, 2);
		else if (value.equals("Mid"))		setValue(0.5 * (minVal + maxVal), 2);
		else setValue(Convert.s2d(value), 2);
	}

	/**
	 * Get type character
	 * @return D/F/L/T type character of internal value
	 */
	public char getType() {	return datatype; }

	/**
	 * Get minimum value
	 * @return minimum value
	 */
	public double getMin() { return minVal; }

	/**
	 * Get maximum value
	 * @return maximum value
	 */
	public double getMax() { return maxVal; }

	/**
	 * Get delta value
	 * @return delta value (Up and down arrow button step size)
	 */
	public double getDelta() { return deltaVal; }

	/**
	 * Set minimum value
	 * @param value minimum value
	 */
	public void setMin(double value) {
		// The current value is not re-clamped here; the next setValue applies the new limit.
		minVal = value;
		if (is(MINIMUM) || is(PERCENT))
			refreshValue();
	}

	/**
	 * Set maximum value
	 * @param value maximum value
	 */
	public void setMax(double value) {
		maxVal = value;
		if (is(MAXIMUM) || is(PERCENT))
			refreshValue();
	}

	/**
	 * Set delta
	 * @param value delta
	 */
	public void setDelta(double value) {
		deltaVal = value;
	}

	public String getText() {
		return sval;
	}

	private String getTextFieldText() { return jtexti.getText();}

	/**
	 * Process Message
	 * @param msg message
	 * @return 1 (handled)
	 */
	public int processMessage(Message msg) {
		if (msg.name.equals("GVALUE.CFG")) {
			// Replaces all flags with the message's info, then relayouts.
			flags = msg.info;
			setup();
			refresh();
		}
		return 1;
	}

	/**
	 * Convert to a simple string description of the widget - (line of parts)
	 * @return simple string version of the widget
	 */
	public String toString() {
		// For example, val 5, min 0, delta 1, max 10 gives "5" and "0.0,1.0<,5,>1.0,10.0".
		return toList("" + val, "" + minVal + "," + deltaVal + "<," + sval + ",>" + deltaVal + "," + maxVal);
	}
}
