/*
 * Shows a pipe's name, a diamond selector and a bar or rate readout of how full the pipe is,
 * between its read and write byte counts. The pipe is either passed in directly or looked up by
 * name in M.pipes, and setup() finds it again by name whenever the layout is rebuilt. poll()
 * samples the byte counts and repaints only the bar box when something changed. Once a second it
 * also refreshes the rate and looks the pipe up again. Mouse clicks pick another pipe, toggle the
 * SLIDER and SHOWRATE flags, or open a menu, configuration or query.
 */
package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.Filter;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Format;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Pipe;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Time;

public class GPipeMonitor extends GWidget {

	//@formatter:off
	public static final String flagsList =
		  GWidget.flagsList
		+ ",Slider"
		+ ",ShowRate";

	/**
	 * Bits 8 and 9 of flags; a middle click over the bar area toggles SLIDER and a right click
	 * toggles SHOWRATE.
	 */
	public static final int SLIDER   = 1 << 8;
	public static final int SHOWRATE = 1 << 9;

	private static final String NOPIPE= "NOPIPE";
	//@formatter:on

	private Midas M;
	/**
	 * Last sampled write and read byte counts, the rate in millions per unit, and the
	 * Time.current() value of the last rate update.
	 */
	private double pread, pwrite, prate, ptime;

	/**
	 * ip indexes pipeNames and is -1 when prompt is not one of the listed names.
	 */
	private int pw, iw, // protrayal width
			ip; // pipe index

	private String prompt, format, sval;

	private MBox bp, bt, bc, br;

	/**
	 * Length of the format string, used as the bar width in character widths.
	 */
	private int digits;
	private int promptWidth = 0;
	private int mouseMode = 0;

	private Pipe pipe;
	private Format nf;

	private String[] pipeNames;

	public GPipeMonitor(Object parent, String name, Midas M, int flags, MessageHandler mh) {
		super("GPipeMonitor", parent, name, flags, mh);
		open(name, M);
		addTo(parent);
	}

	public GPipeMonitor(Object parent, Pipe pipe, int flags, MessageHandler mh) {
		super("GPipeMonitor", parent, pipe.getName(), flags, mh);
		open(pipe);
		addTo(parent);
	}

	public void open(Pipe pipe) {
		super.open();
		this.pipe = pipe;
		prompt = pipe.getName();
		promptWidth = stringWidth(prompt);
		// A one-name list, so the up/down arrows stay on this pipe; M stays null, so setup() never
		// replaces it.
		pipeNames = new String[] { prompt };
		ip = 0;
		nf = new Format();
		// nf must exist before setFormat, which also calls setup().
		setFormat("##0.0#####");
		setup();
	}

	public void open(String name, Midas M) {
		super.open();
		this.M = M;
		prompt = name;
		// An empty name or "VALUE" means no pipe is selected.
		if (prompt.equals("") || prompt.equals("VALUE")) prompt = NOPIPE;
		getPipeNames();
		nf = new Format();
		setFormat("##0.0#####");
		setup();
	}

	//@formatter:off
	public void setFormat(String numFormat) {
		// A null or empty format is ignored and the previous one is kept.
		if (numFormat == null || numFormat.length() == 0) return;
		format = numFormat;
		digits = numFormat.length();
        nf.setFormat(format);
		setup();
	}
	//@formatter:on

	private void getPipeNames() {
		// Starting from the NOPIPE width keeps the name box wide enough for that entry, then it
		// widens to the longest pipe name.
		promptWidth = stringWidth(NOPIPE);
		pipeNames = M.pipes.getKeys(PipeFilter.INSTANCE);
		ip = -1;
		for (int i = 0; i < pipeNames.length; i++) {
			promptWidth = Math.max(promptWidth, stringWidth(pipeNames[i]));
			if (prompt.equals(pipeNames[i])) ip = i;
		}
	}

	@Override
	public void setup() {
		// With flag bit 32 the widget has no border.
		if (is(32)) bw = 0;
		else bw = 4;

		int h = th + ta - compression;
		// With the default "##0.0#####", digits is 10, so the bar is 10 character widths wide.
		int w = tw * digits; // width of pipe history box

		pw = promptWidth;

		// Boxes run left to right after a tw margin: name box, diamond box, then bar; the bar is
		// centred vertically on the row.
		bp = new MBox(bw + tw, bw, pw, h); // pipe name box
		bc = new MBox(bp.x + bp.w, bw, th + tw, h); // selection box
		bt = new MBox(bc.x + bc.w, bw + h / 2 - th / 2, w, th); // pipe history box
		pos.w = bt.x + bt.w + tw + bw;
		pos.h = h + bw + bw;
		// A larger fixed width stretches the bar to fill the extra space.
		if (fixWidth > pos.w) {
			pos.w = fixWidth;
			bt.w = pos.w - bt.x - bw - tw; // fill the entire width
		}

		if (M != null && M.pipes != null) {
			// A missing entry clears pipe; an entry that is not a Pipe leaves the current
			// reference unchanged.
			Object npipe = M.pipes.get(prompt);
			if (npipe == null || npipe instanceof Pipe) {
				pipe = (Pipe) npipe;
			}
		}

		layout();
	}

	@Override
	public void resize(int mode) {
		super.resize(mode);
		bt.w = pos.w - bt.x - bw - tw; // fill the entire width
	}

	/**
	 * @deprecated Override {@link #paintComponent(Graphics)} instead
	 */
	@Override
	@Deprecated
	public void paint() {
		refresh();
	}

	@Override
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		int readX, writeX; // position in pipe

		int ty = pos.h / 2 + ta / 2; // vertical position of text

		shadowbox(g, 0, 0, pos.w, pos.h, -2, 0);

		g.setColor(theme.cwfg);
		g.drawString(prompt, bp.x, ty);

		drawDiamond(g, bc.x + bc.w / 2, bc.y + bc.h / 2 + 1, tw * 2 / 3, mouseMode);

		if (is(SLIDER)) {
			shadowbox(g, bt.x, bt.y, bt.w, bt.h, 0);

			double factor = 1.;

			writeX = 1; // default (if NO_PIPE)
			readX = 0;

			if (pipe != null) {
				// Positions are taken modulo the pipe size and scaled to bar pixels. With bt.w 104
				// and size 1000, factor is 0.1; pwrite 2350 gives writeX 35 and pread 2100 gives
				// readX 10.
				factor = (double) (bt.w - 4) / pipe.getSize();
				writeX = (int) (pwrite % pipe.getSize() * factor);
				readX = (int) (pread % pipe.getSize() * factor);
			}

			g.setColor(theme.cwfh);

			if (writeX > readX) { // draw up to write position
				iw = writeX - readX + 1;
				g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
			} else if (writeX < readX) { // draw to write position from read position up to end as well as from zero up to
				// write position

				iw = (bt.w - 4) - readX;
				g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
				iw = writeX;
				g.fillRect(bt.x + 2, bt.y + 2, iw, bt.h - 4);
			} else { // writeX==readX
				// Equal pixel positions can mean empty or full; a byte difference equal to the
				// size means full, otherwise a one-pixel sliver is drawn.
				if (pwrite - pread == pipe.getSize()) { // pipe filled up
					iw = (bt.w - 4);
					g.fillRect(bt.x + 2, bt.y + 2, iw, bt.h - 4);
				} else { // empty (pread==pwrite) or nearly empty (pwrite==pread+1)
					iw = writeX - readX + 1;
					g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
				}
			}
		} else {
			g.setColor(theme.cwbg);
			g.fillRect(bt.x, bt.y, bt.w, bt.h);
		}
		// No rate is shown while NOPIPE is selected.
		if (is(SHOWRATE) && !NOPIPE.equals(prompt)) {
			sval = nf.form(prate);
			g.setColor(theme.cwfg);
			g.drawString(sval, bt.x + 2, bt.y + ta);
		}
	}

	/**
	 * @deprecated Override {@link #paintComponent(Graphics)} instead
	 */
	@Deprecated
	public synchronized void drawData() {
		// Draws only the bar and rate, as paintComponent does, using the widget's own g.
		int readX, writeX; // position in pipe

		if (is(SLIDER)) {
			shadowbox(bt.x, bt.y, bt.w, bt.h, 0);

			double factor = 1.;

			writeX = 1; // default (if NO_PIPE)
			readX = 0;

			if (pipe != null) {
				factor = (double) (bt.w - 4) / pipe.getSize();
				writeX = (int) (pwrite % pipe.getSize() * factor);
				readX = (int) (pread % pipe.getSize() * factor);
			}

			g.setColor(theme.cwfh);

			if (writeX > readX) { // draw up to write position
				iw = writeX - readX + 1;
				g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
			} else if (writeX < readX) { // draw to write position from read position up to end as well as from zero up to
				// write position

				iw = (bt.w - 4) - readX;
				g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
				iw = writeX;
				g.fillRect(bt.x + 2, bt.y + 2, iw, bt.h - 4);
			} else { // writeX==readX
				if (pwrite - pread == pipe.getSize()) { // pipe filled up
					iw = (bt.w - 4);
					g.fillRect(bt.x + 2, bt.y + 2, iw, bt.h - 4);
				} else { // empty (pread==pwrite) or nearly empty (pwrite==pread+1)
					iw = writeX - readX + 1;
					g.fillRect(bt.x + 2 + readX, bt.y + 2, iw, bt.h - 4);
				}
			}
		} else {
			g.setColor(theme.cwbg);
			g.fillRect(bt.x, bt.y, bt.w, bt.h);
		}
		g.setColor(theme.cwfg);
		if (is(SHOWRATE) && !NOPIPE.equals(prompt)) {
			sval = nf.form(prate);
			g.drawString(sval, bt.x + 2, bt.y + ta);
		}
	}

	private void sendMessage() {}

	@Override
	public String getLegend() {
		// mouseMode 4 means the pointer is over the name box.
		if (mouseMode == 4) return "(LM=SelectPipe,MM=Configure)";
		else return "(LM=ShowDetails,MM=ToggleSlider,RM=ToggleRate)";
	}

	@Override
	public int processEventMessage(String name, int info, Object data) {
		int button;
		int mm;

		if (name.equals("POINTER")) {
			// A negative info clears the mode. Otherwise the zone sets it: name box 4, diamond
			// upper half 1, lower half 2, bar area 8.
			if (info < 0) mm = 0;
			else if (px < bc.x) mm = 4; // property button
			else if (px < bc.x + bc.w) mm = py < pos.h / 2 ? 1 : 2; // up down arrows
			else mm = 8; // r/w direction slider
			if (mm != mouseMode) {
				mouseMode = mm;
				refresh(bc);
				if (info == 0) info = 1;
			}
			formatReadOut(info);
		}

		// POINTER events fall through to here and return -1.
		if (!name.equals("BUTTON")) return -1;

		button = info;

		if (button > 0 && px < bc.x) {// property button
			if (button == 1 && M != null) { // get editable pipe list and post as menu
				getPipeNames();
				// With ip -1 the menu index is 1, the NOPIPE entry placed before the names.
				String pipeList = NOPIPE + StringUtil.toStringBuilder(pipeNames, ",", null, false);
				new GMenu(parent, "Select Pipe", pipeList, ip + 2, 0, this);
			}
			if (button == 2) configure();
			// A right click closes the widget unless flag bit 1 is set.
			if (button == 3) if (!is(1)) close(); // check for close()
		} else if (button > 0 && px < bc.x + bc.w) { // up-down buttons
			// Lower-half left clicks step forward; upper-half left clicks and right clicks step
			// back. With 3 names, ip 2 becomes 3 % 3 = 0, and -1 wraps to 2.
			if (pipeNames.length == 0) getPipeNames();
			if (pipeNames.length == 0) return 1;
			if (button == 1 && py >= bc.h / 2) ip++;
			if (button == 1 && py < bc.h / 2) ip--;
			if (button == 3) ip--;
			if (ip < 0) ip = pipeNames.length - 1;
			ip = ip % pipeNames.length;
			prompt = pipeNames[ip];
			setup();
			refresh();
		} else if (button > 0 && px > bt.x - 4 && px < pos.w) { // pipe slider
			// A left click opens a query on the current pipe, and only if one is set.
			if (button == 1 && pipe != null) new GQuery(MW, prompt, pipe, 0, this);
			if (button == 2) flags ^= SLIDER;
			if (button == 3) flags ^= SHOWRATE;
			refresh();
		}
		return 1;
	}

	@Override
	public int processMessage(Message msg) {
		// "SELECT PIPE" carries the name chosen from the menu.
		if (msg.name.equals("GPIPEMONITOR.CFG")) setFlags(msg.info);
		else if (msg.name.equals("SELECT PIPE")) setValue((String) msg.data);
		return 1;
	}

	@Override
	public void setValue(String value) {
		// A name that is not in pipeNames leaves prompt unchanged, but setup() still runs.
		if (prompt.equals(value)) return;
		if (!value.equals(NOPIPE)) {
			for (int i = 0; i < pipeNames.length; i++) {
				if (value.equals(pipeNames[i])) {
					prompt = value;
					ip = i;
					break;
				}
			}
		} else {
			prompt = value;
			pipe = null;
		}
		setup();
	}

	@Override
	public Object getValue() {
		return prompt;
	}

	@Override
	public boolean poll() {
		if (pipe == null) return false;
		double write = pipe.getInByte();
		double read = pipe.getOutByte();
		double time = Time.current();
		// Once a second the rate is updated and the pipe looked up by name again, then the bar
		// repaints even if the counts did not change.
		if (time - ptime > 1) { // also do this every second
			// For example, a rate of 2.5e6 is shown as 2.5.
			prate = pipe.getRate() * 1e-6; // rate scaled by 1e-6
			ptime = time;
			// try setting pipe reference again
			Object npipe = (M != null && M.pipes != null) ? M.pipes.get(prompt) : null;
			if (npipe != null && npipe != pipe && npipe instanceof Pipe) pipe = (Pipe) npipe;
		} else if (write == pwrite && read == pread) return false;
		pwrite = write;
		pread = read;
		refresh(bt);
		return true;
	}

	/**
	 * Keeps only the Pipe entries of M.pipes when listing names.
	 */
	enum PipeFilter implements Filter {
		INSTANCE;

		@Override
		public boolean accept(Object entry) {
			return entry instanceof Pipe;
		}
	}
}
