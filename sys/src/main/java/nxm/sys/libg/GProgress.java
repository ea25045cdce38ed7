package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

public class GProgress extends GDialog { // can be used to indicate progress on a running process

	private double val; // progress fraction value
	GText gtext;
	GValue gval;

	public GProgress(Object parent, String name, String list, String text, int aw, int ah, int flags,
			MessageHandler mh) {
		super(null, name, mh);
		// Default sizing, e.g. 100 characters gives ah = 3 and aw = max(40, 33) = 40.
		if (ah <= 0) ah = (text.length() / 40) + 1; // just make some vertical room
		if (aw <= 0) aw = Math.max(40, text.length() / ah);
		init(list, "", aw * tw, ah * th + (int) (th * 2.75), flags);
		int vflags = 17416;
		gval = new GValue(this, "Progress", val, 0.0, 1.0, .01, vflags, this);
		gtext = new GText(this, "", text, aw, ah, 0, this);
		addTo(parent);
	}

	public void setProgress(double value) { // dispatch for redrawing progress indication
		// Changes under 0.01 are dropped, which limits redraws to the same .01 step as the value
		// widget.
		if (Math.abs(value - val) < 0.01) return;
		val = value;
		gval.setValue(val);
	}

	@Override
	public int processMessage(Message msg) {
		if (msg.name.equals("DIALOG")) {
			sendWidgetMessage(label, 0, msg.data);
			// EXIT closes the dialog unless flag bit 1 is set.
			if (!(is(1)) && msg.data.equals("EXIT")) close();
			return 1;
		}
		return 0;
	}
}
