package nxm.sys.libg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nxm.sys.inc.InternalUseOnly;

/**
 * A Frame whose outer bounds are sized so that its content area matches the MBox it was given.
 */
public class MFrame extends Frame implements MidasFrame {
	private static final long serialVersionUID = 2012020900311L;
	@InternalUseOnly 
	public static final String UNSERIALIZABLE_MFRAME_OBJECT_MESSAGE = "nxm.sys.libg.MFrame does NOT currently support Java Serialization";
		
	transient MWindow MW;  
	/**
	 * This is shared by all frames and stays null until the first window opens. Until then, bounds
	 * and sizes are treated as having no border.
	 */
	private static Insets insets;
	private transient MBox pos;
	
	/**
	 * Same as MFrame(nameIn,d,(String)null).
	 * @param nameIn The name of the frame
	 * @param d The position of the frame
	 */
	public MFrame(String nameIn,MBox d) {
		this(nameIn, d, (String)null);
	}
	
	/**
	 * Same as MFrame(nameIn,d,MJFrame.getDisplay(displayName)).
	 * @param nameIn The name of the frame
	 * @param d The position of the frame
	 * @param displayName @see MJFrame#getDisplay(String)
	 */
	public MFrame(String nameIn,MBox d,String displayName) {
		this(nameIn,d,MJFrame.getDisplay(displayName));
	}

	public MFrame(String nameIn,MBox d,GraphicsConfiguration dsp) {
		super(nameIn,dsp);
		// pos must be kept because windowOpened applies it again once the real insets are known.
		pos = d;
		setBackground(Color.black);
		setForeground(Color.white);
		this.addWindowListener(this);
		this.addComponentListener(this);
		setBounds(d);
	}

	@Deprecated
	public static final GraphicsConfiguration getDisplay(String n) {
		return MJFrame.getDisplay(n);
	}

	@Override
	public void setBounds(MBox d) {
		// d describes the content area, so the frame is grown by the insets. For example, a top
		// inset of 20 moves y up by 20 and makes h larger by top plus bottom.
		if (insets==null) super.setBounds(d.x,d.y,d.w,d.h);
		else super.setBounds(d.x-insets.left,d.y-insets.top,
				d.w+insets.left+insets.right,d.h+insets.top+insets.bottom);
	}

	@Override
	public void resizePanel() {
		if (MW==null||MW.panel==null) return;
		// The panel sits inside the insets at the stored content size.
		if (insets==null) MW.panel.setBounds(0,0,pos.w,pos.h);
		else MW.panel.setBounds(insets.left,insets.top,pos.w,pos.h);    
	}

	@Override
	public Dimension getSize() {
		Dimension d = super.getSize();
		// The size returned is the content size, which matches the MBox sizes given to setBounds.
		if (insets==null) return d;
		else { d.width -= insets.left+insets.right; d.height -= insets.top+insets.bottom; }
		return d;
	}

	@Override
	public void display(int mode) {
		if (mode>=0) setVisible(true);
		if (mode==-3) setVisible(false);
		if (mode==1) {
			setExtendedState(Frame.NORMAL);
			setState(NORMAL);
			toFront();
		}
		if (mode==0) {
			toBack();
		}
		if (mode==-1) {
			setState(ICONIFIED);
		}
		if (mode==2) {
			setExtendedState(Frame.MAXIMIZED_BOTH);
			setState(NORMAL);
			toFront();
		}
	}

	private void process(String name,int info,Object data) { if (MW!=null) MW.process(name,info,data); }


	@Override
	public void setMWindow(MWindow mw) {
		this.MW = mw;
	}

	@Override
	public MWindow getMWindow() { return MW; } 

	@Override
	public void componentMoved(ComponentEvent e) { 
		if (MW==null||insets==null) return;
		Point p = getLocation();
		// Stores the content origin, not the outer corner of the frame, so that MW.pos stays in
		// the same coordinates as setBounds uses.
		MW.pos.x = p.x+insets.left;
		MW.pos.y = p.y+insets.top;
	}

	@Override
	public void componentResized(ComponentEvent e) { 
		if (MW==null) return;
		Dimension d = this.getSize();
		MW.panel.setSize(d);
	}

	@Override
	public void componentShown(ComponentEvent e) { }
	@Override
	public void componentHidden(ComponentEvent e) { }

	@Override
	public void windowOpened(WindowEvent e) { insets = getInsets(); setBounds(pos); process("WINDOW",1,"OPENED"); }
	@Override
	public void windowActivated(WindowEvent e) { }
	@Override
	public void windowDeactivated(WindowEvent e) { }
	@Override
	public void windowIconified(WindowEvent e) { process("WINDOW",-1,"ICONIFIED"); }
	@Override
	public void windowDeiconified(WindowEvent e) { process("WINDOW",1,"DEICONIFIED"); }
	@Override
	public void windowClosing(WindowEvent e) { process("WINDOW",0,"CLOSING");  }
	
	/**
	 * Sends a CLOSED window event to the MWindow of each MPanel
	 * directly contained in this frame's panel.
	 */
	@Override
	public void windowClosed(WindowEvent e) { 
		MWindow mw = MW;
		if (mw == null || mw.panel == null) {
			return;
		}
		Container panel = MW.panel;
		// Walks from the last component to the first, so a child that removes itself while
		// handling CLOSED does not shift the components still to be visited.
		for (int ic = panel.getComponentCount()-1; ic >=0; ic--) {
			try {
				Object sub = panel.getComponent(ic);
				if (sub instanceof MPanel) {
					MWindow subpanelMW = ((MPanel) sub).MW;
					if (subpanelMW != null)
						subpanelMW.process("WINDOW",-1,"CLOSED"); 
				}
			} catch (Exception e1) {
				// An error in one child does not stop CLOSED from reaching the others.
				continue; 
			}
		}
	}

	/**
	 * Free associated resources for this MFrame that have no external reference
	 */
	@Override
	public void dispose() {
		// Components are removed before the native resources are released.
		removeAll();
		super.dispose();
                
                // Release the global focus owner if this window holds it
                KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                if(kfm.getActiveWindow() == this) {
                    kfm.clearGlobalFocusOwner();
                }
		// Cleared last, so events during dispose can still reach MW. After this, process() and the
		// listeners do nothing.
		this.MW = null;
	}  
	
	/**
	 * Serialization of MFrame is not supported.
	 * @throws UnsupportedOperationException This exception will always
	 * be thrown to disallow serialization for MFrame
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		throw new UnsupportedOperationException(UNSERIALIZABLE_MFRAME_OBJECT_MESSAGE);
	}
	
	/**
	 * Deserialization of MFrame is not supported.
	 * @throws UnsupportedOperationException This exception will always
	 * be thrown to disallow serialization for MFrame
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException(UNSERIALIZABLE_MFRAME_OBJECT_MESSAGE);
	}

}
