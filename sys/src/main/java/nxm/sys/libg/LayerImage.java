/*
 * Shows a whole image as a plot layer: setFile reads the image with its start, step and frame
 * sizes from an ImageFile, findRange and findFullRange turn those into the axis extent, and draw
 * hands image and geometry to MP.drawImage.
 */
package nxm.sys.libg;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

public class LayerImage extends Layer {
	BufferedImage bi;

	public LayerImage() {
		super("Image");
		typeClass = 7;
	}
	@Override
	protected void init(plot p, String name, int ord, Layer old) {
		super.init(p,name,ord,old);

		// use the FRAME axis unless the initialization values already set it
		if((MP.initValues & 1) != 1) {
			MP.setAxis("FRAME");
		}

		p.setImageFlag(true);
	}
	@Override
	public boolean setFile(PlotFile f, Table tab, Args MA)
	{
		setFile(f);
		// The cast needs an ImageFile, otherwise ClassCastException; size takes the Y frame and
		// frame the X frame.
		ImageFile imf = (ImageFile)f;
		bi = imf.readImage();
		size = imf.getYFrame();
		frame = imf.getXFrame();
		xstart = imf.getXStart();
		xdelta = imf.getXDelta();
		ystart = imf.getYStart();
		ydelta = imf.getYDelta();

		return true;
	}
	/**
	 * Nothing to do per pass; the image is read once in setFile.
	 */
	@Override
	public void process()
	{
	}
	@Override
	public void findRange()
	{
		// The extent covers pixel edges, half a step around the centers: xstart 0, xdelta 1, frame
		// 4 give -0.5 to 3.5; a negative delta reverses the ends, which the swap puts back in
		// order.
		x1 = xstart - xdelta/2.0;
		x2 = x1 + frame * xdelta;
		if(x1 > x2) { double t=x1; x1=x2; x2=t; }

		y1 = ystart - ydelta/2.0;
		y2 = y1 + size * ydelta;
		if(y1 > y2) { double t=y1; y1=y2; y2=t; }

		z1 = 0; z2 = 1.0;
		a1 = y1; a2 = y2;
	}
	@Override
	public void findFullRange()
	{
		fx1 = x1; fx2 = x2;
		fy1 = y1; fy2 = y2;
		fz1 = z1; fz2 = z2;

		if(pf != null && !realtime) {
			// Unlike findRange, the full x range starts at the file's start without the half-step
			// offset.
			fx1 = pf.getXStart();
			fx2 = fx1 + frame * pf.getXDelta();
			if(fx1 > fx2) { double t=fx1; fx1=fx2; fx2=t; }
		}
	}
	@Override
	public void draw(int mode) {
		super.draw(mode);
		MP.drawImage(bi,null,false,xstart,xdelta,frame,ystart,ydelta,size);
	}

	public BufferedImage getBufferedImage() { return bi; }

	@Override
	public void invertColorMap() {
		// Maps each 8-bit value v to 255 - v on every color component, in place, so a second call
		// restores the image.
		short[] invert = new short[256];
		for (int ii = 0; ii < 256; ii++) {
				invert[ii] = (short) (255 - ii);
		}
		BufferedImageOp invertOp = new LookupOp(new ShortLookupTable(0, invert),null);
		invertOp.filter(bi,bi);
		refresh();
	}

	static public Layer getLayer() {
		return (new LayerImage());
	}

}
