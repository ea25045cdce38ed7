package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
	This class implements polygon map layers, supporting 2D and 3D
	polygon files (type 1998 and 1999, respectively). Each polygon is
	defined by a number of vertices and a color number that selects
	the color used to draw it. The style of the polygon lines is
	controlled by the plotting layer 'line' attribute. The polygon
	colors may be controlled using the
	<a href="#setColors(java.lang.String)">setColors</a> and
	<a href="#setColorMap(java.lang.String)">setColorMap</a> methods,
	which both set the same attribute.
*/
public class LayerPoly extends Layer {
	/**
		Number of dimensions - 2 or 3. */
	public int dim = 2;

	/** polygon data */
	public float[] fbuf;
	private float[] ftmp = new float[6];
	private Table ctab;
	private boolean showWarning = true;

	/** Default Constructor*/
	public LayerPoly() {
		super("POLY");
	}

	/**
		Constructor, given a color map number. */
	public LayerPoly(int cmap) {
		this();
		setColorMap(cmap);
		// Map 8 also loads the map color table so getColorTable returns it.
		if (cmap == 8) {
			ctab = MColor.getMapColorTable();
		}
	}

	/** Constructor given a color table */
	public LayerPoly(Table ctab) {
		this();
		setColorTable(ctab);
	}

	@Override
	protected void init(plot p, String name, int ord, Layer src) {
		super.init(p, name, ord, src);
		// Set default polygon line style
		if (!Theme.getOption(4) || !Theme.getOption(32)) {
			MP.setOptions("+BS");
		}
	}

	@Override
	public int getDefaultView()
	{
		if(pf==null) return super.getDefaultView();
		switch(pf.getType()) {
			case 1998: return 9;
			case 1999: return 11;
			default:
				return super.getDefaultView();
		}
	}

	@Override
	public boolean setFile(PlotFile pf, Table tab, Args MA) {
		super.setFile(pf, tab, MA);	
		// The file mode gives the vertex width: 2 for x and y, 3 with z.
		dim = pf.getMode();
		showWarning = true;
		return true;
	}
	public void process() {
		ndata = 0;
		if (data == null)
			return;
		ndata = data.size * data.ape;
		// fbuf holds ndata vertices of dim floats each.
		fbuf = new float[ndata*dim];
		data.toArray(fbuf);
	}
	public void findRange() {
		int k;
		float xy;
		// The range starts inverted at the longitude and latitude limits, so a file with only -998
		// records leaves x1 above x2.
		x1 = 180;
		x2 = -180;
		y1 = 90;
		y2 = -90;
		z1 = 0;
		z2 = 0;
		// Each polygon record starts with a header vertex holding the point count and color
		// number, then a bounding box as min and max vertices, then npts vertices. For dim 2 and
		// npts 4 the next record starts 14 floats later.
		for (int j=0; j<ndata*dim;) {
			int npts = (int)fbuf[j];
			int ncol = (int)fbuf[j+1];
			k = j + (3+npts)*dim;
			// Color -998 marks a record left out of the range, but k still steps past it so later
			// records stay aligned.
			if (ncol != -998) {
				j += dim;
				xy = fbuf[j++];
				if (xy < x1) x1 = xy;
				xy = fbuf[j++];
				if (xy < y1) y1 = xy;
				if (dim == 3) {
					xy = fbuf[j++];
					if (xy < z1) z1 = xy;
				}
				xy = fbuf[j++];
				if (xy > x2) x2 = xy;
				xy = fbuf[j++];
				if (xy > y2) y2 = xy;
				if (dim == 3) {
					xy = fbuf[j++];
					if (xy > z2) z2 = xy;
				}
			}
			j = k;
		} // for (j=0  ...
		a1 = y1;
		a2 = y2;
	}

	@Override
	public void draw(int mode) {
		super.draw(mode);
		if (ndata <= 0) return;
		Line lin = line.copy();

		int i = 0;
		int k;
		for (int j=0; j<ndata*dim && !MP.cancel; j = k) {
			int npts = (int)fbuf[j];
			int ncol = (int)fbuf[j+1];
			// The color number is stored as a float; this warns once per file when it has a
			// fractional part, which the int cast drops.
			if (showWarning && ncol != fbuf[j+1]) {
				showWarning = false;
				warning("LayerPoly: expecting integer color number, but got "+fbuf[j+1]);
			}
			k = j + (3+npts)*dim;
			j+=dim;
			// For view 14 a box whose min longitude plus LONGITUDE_RANGE reaches past rx1 is still
			// drawn, so polygons across the wrap are kept.
			if (MP.view == 14) {
				if (fbuf[j] >= MP.rx2 || fbuf[j+1] >= MP.ry2)
					continue;
				j += dim;
				if ((fbuf[j] <= MP.rx1 && !(fbuf[j-dim]+MPlot.LONGITUDE_RANGE < MP.rx2)) || fbuf[j+1] <= MP.ry1)
					continue;
				j += dim;
			} else if (MP.is2D) {
				if (fbuf[j] >= MP.rx2 || fbuf[j+1] >= MP.ry2)
					continue;
				j += dim;
				if (fbuf[j] <= MP.rx1 || fbuf[j+1] <= MP.ry1)
					continue;
				j += dim;
			} else if (MP.view == 13 || MP.view == 9) {
				// For 3D views both bounding box vertices are projected; if none land on screen,
				// the swapped corner pairs are tried before skipping.
				i = MP.viewer.rwc2pix(fbuf, j, dim, 2, MP.tpix);
				if (i == 0) {
					if (dim == 2) { // Check the corners
						ftmp[0] = fbuf[j];
						ftmp[1] = fbuf[j+3];
						ftmp[2] = fbuf[j+2];
						ftmp[3] = fbuf[j+1];
						i =MP.viewer.rwc2pix(ftmp, 0, dim, 2, MP.tpix);
					} else if (dim == 3) { // Cheap check of 3 vertices only
						ftmp[0] = fbuf[j];
						ftmp[1] = fbuf[j+3];
						ftmp[2] = fbuf[j+5];
						ftmp[3] = fbuf[j+3];
						ftmp[4] = fbuf[j+1];
						ftmp[5] = fbuf[j+2];
						i = MP.viewer.rwc2pix(ftmp, 0, dim, 2, MP.tpix);
					}
				}
				// This steps past the two bounding box vertices so j points at the first real
				// vertex.
				j += 2*dim;
				if (i == 0) continue;
			} else { // cartesian view
				j += 2*dim;
			}
			if (ncol == -998) {
				continue;
			} else if (ncol == -999) {
				k = j;
			} else {
				// Colors below 1 use the special color table; others wrap through entries 1 and
				// up, so with 9 entries color 9 maps back to entry 1.
				if (ncol < 1) {
					lin.setColor(MColor.getSpecialXMidasColor(ncol));
				}
				else {
					int colorIndex = ((ncol-1)%(colors.length-1))+1;
					lin.setColor(colors[colorIndex]);
				}
				MP.drawLine(fbuf, j, dim, npts, lin);
			}
		} // for (j=0  ...
	}

	/**
		Returns the internal color table, if it has been set. */
	public Table getColorTable() {
		return ctab;
	}
	/**
		Sets the colors used to render the polygons, given a color table. */
	public void setColorTable(Table ctab) {
		setColorMap(MColor.getColorMap(ctab));
		this.ctab = ctab;
	}

	/** 
		Sets the outline color, given a color name. */ 
	@Override
	public void setColor(String color) {
		super.setColor(color);
		// Entry 1 of the color map tracks the outline color only while the shared flag is set, so
		// all poly layers follow it.
		if (autoAdjustLineColor && colors != null && colors.length > 1) {
			colors[1] = line.getColor();
		}
	}
	/** 
		Sets the outline color, given an integer index. */ 
	@Override
	public void setColor(int index) {
		super.setColor(index);
		if (autoAdjustLineColor && colors != null && colors.length > 1) {
			colors[1] = line.getColor();
		}
	}
	/** 
		Sets the outline color, given a color value. */ 
	@Override
	public void setColor(Color c) {
		super.setColor(c);
		if (autoAdjustLineColor && colors != null && colors.length > 1) {
			colors[1] = line.getColor();
		}
	}
	
	/**
		Sets the flag for auto adjusting the line color to match the colormap.
		If true, the line color will be set to the first color in the colormap set 
		with {@link #setColorMap(String)} or {@link #setColorMap(int)}.
		By default this is false.*/
	public static void setAutoAdjustLineColor(boolean matchColormap) {
		autoAdjustLineColor = matchColormap;
	}
	
	/**
		Returns the flag for auto adjusting the line color to match the colormap. */
	public static boolean getAutoAdjustLineColor() {
		return autoAdjustLineColor;
	}
	
	private static boolean autoAdjustLineColor = false;

	/**
		Sets the color or colors used to draw the object, given a string.
		Valid strings include a color name, color number, or color map. */
	@Override
	public void setColors(String list) {
		setColorMap(list);
	}
	/**
		Sets the color map for this object, given a string. */
	@Override
	public void setColorMap(String colorMap) {
		super.setColorMap(colorMap);
		if (autoAdjustLineColor && colors != null && colors.length > 1) {
			line.setColor(colors[1]);
		}
	}
	
	/** 
		Sets the colormap used to draw the polygons, given a colormap
		number. See also setColors.*/
	@Override
	public void setColorMap(int map) {
		setColorMap(map, -1);
	}
	
	@Override
	public void setColorMap(int cmap, int ncolors) {
		super.setColorMap(cmap, ncolors);
		if (autoAdjustLineColor && colors != null && colors.length > 1) {
			line.setColor(colors[1]);
		}
	}

}
