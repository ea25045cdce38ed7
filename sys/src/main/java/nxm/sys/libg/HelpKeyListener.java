/*
 * Sends a HELP request to the top window's macro when F1 is pressed, naming the first active panel
 * found in the frame. keyPressed climbs from the key source to the enclosing Frame, takes the
 * MWindow held by an MFrame or MJFrame, and gives up unless that window's handler is a Command
 * with a macro. It then walks every component of the frame through getComponents and builds a
 * Table with NAME, VALUE and, for grid sheets, ROW and COL before posting it as a HELP message.
 */
package nxm.sys.libg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;

/**
 * HelpKeyListener gets the on-line help for the component through F1.
 */
public class HelpKeyListener extends KeyAdapter {
	MWindow mwindow = null;

	public HelpKeyListener(MWindow mw) {
		mwindow = mw;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int keycode = e.getKeyCode();
		if (keycode == KeyEvent.VK_F1) {
			Component sourceComp = (Component) e.getSource();
			Container cont = sourceComp.getParent();
			while (!(cont instanceof Frame)) {
				cont = cont.getParent();
			}
			MWindow topmw = null;
			if (cont instanceof MFrame)
				topmw = ((MFrame) cont).MW;
			else if (cont instanceof MJFrame)
				topmw = ((MJFrame) cont).MW;
			else return; // ignore all other frames
			Command cmd = null;
			if (topmw.mh instanceof Command)
				cmd = (Command) topmw.mh;
			// Without a Command that has a macro there is nowhere to send the help message, so the
			// key is left unconsumed.
			if (cmd == null || cmd.M.macro == null) return;
			ArrayList<Component> allComps = getComponents(cont);
			MWindow mw = null;
			String compName = "";
			Object compValue = null;
			Table data = new Table();
			for (Component c : allComps) {
				mw = null;
				if (!(c instanceof MPanel))
					continue;
				mw = ((MPanel) c).MW;
				if (! mw.pactive)
					continue;
				if (mw instanceof GWidget) {
					GWidget gw = (GWidget) mw;
					compName = gw.getLabel();
					compValue = gw.getValue();
				} else if (mw instanceof MPlot) { 
					if (mw.mh instanceof Command)
						compName = ((Command) mw.mh).getID();
				} else { // for all other components next level of search required
					mw.panel.getComponentAt(mw.px, mw.py);
					if (mw.mh instanceof Command) {
						if (mw.mh instanceof nxm.sys.libg.GridSheet.GridSheetReference) {
							GridSheet gs = ((GridSheet.GridSheetReference)mw.mh).getGridSheet();
							int row = gs.getSelectedRow();
							int col = gs.getSelectedColumn();
							data.put("ROW", row);
							data.put("COL", col);
							// ROW and COL are stored either way, but the cell value is read only
							// when both indexes are positive.
							if (row > 0 && col > 0) {
								compValue = gs.getCell(row,col);
							}
						}
						compName = ((Command) mw.mh).getID();
					}
				}
				// The first panel that yields a non-empty name wins; because the list puts each
				// parent before its children, outer panels are tried before the ones inside them.
				if (! compName.equals(""))
					break;
			}
			if (compName.equals(""))
				return;
			
			data.put("NAME", compName);
			data.put("VALUE", compValue);
			Message msg = new Message("HELP", 0, data);
			cmd.M.macro.processMessage(msg);
			// Only reached after a message is sent, so every early return leaves the F1 event to
			// other listeners.
			e.consume(); // don't pass the key message around
		}
	}

	/**
	 * Returns c followed by all its descendants in pre-order; for example a frame holding panel A,
	 * which holds B, gives [frame, A, B].
	 */
	private ArrayList<Component> getComponents(Component c) {
		ArrayList<Component> clist = new ArrayList<Component>();
		ArrayList<Component> al = null;
		clist.add(c);
		if (!(c instanceof Container))
			return clist;
		Component[] comps = ((Container) c).getComponents();
		for (Component comp : comps) {
			al = getComponents(comp);
			for (Component childComp : al) {
				clist.add(childComp);
			}
		}
		return clist;
	}
}
