package nxm.sys.libg;

import nxm.sys.lib.MidasException;

/**
 * This class implements a simple point plot layer of X & Y points.
 * By default, this layer is set to trace |X|Y|.
 */
public class LayerScatter extends LayerMulti {

	protected int X = -1;
	protected int Y = -1;


	/**
	 * Creates a Scatter layer with default traces |X|Y|.
	 */
	public LayerScatter() {
		super("Scatter");
		// setTraces fills in the |X|Y| form that getX and getY parse.
		setTraces("|X|Y|");
		line.setColor(MColor.getColorByIndex(1));
	}

		
	/**
	 * Sets the name of the column which will be the X position of 
	 * the points in the scatter plot.
	 * 
	 * @param colName column name
	 */
	public void setX(String colName) {
		setTraces("|"+colName+"|"+getY()+"|");
		if(MP != null) {

			MP.setXAxisLabel(colName);  // Set the X-axis label
		}
	}
	
	/**
	 * Sets the name of the column which will be the Y position of 
	 * the points in the scatter plot.
	 * 
	 * @param colName column name
	 */
	public void setY(String colName) {
		setTraces("|"+getX()+"|"+colName+"|");
		if(MP != null) {
			MP.setYAxisLabel(colName);  // Set the Y-axis label
		}
	}

	/**
	 * Gets the name of the column which will be the X position of the 
	 * points in the scatter plot.
	 * 
	 * @return column name
	 */
	public String getX() {
		String str = getTraces();
		// The trace string always has the form |A|B|, so the second bar splits the X name from the
		// Y name.
		int idx = str.indexOf('|',1);
		return str.substring(1, idx);
	}
	
	/**
	 * Gets the name of the column which will be the Y position of the 
	 * points in the scatter plot.
	 * 
	 * @return column name
	 */
	public String getY() {
		String str = getTraces();
		int idx = str.indexOf('|',1);
		return str.substring(idx+1,str.length()-1);
	}
	
	@Override
	public void setTraces(String trace) {
		if (trace == null || trace.equals("*")) {
			super.setTraces("|X|Y|");
			return;
		}
		if(!trace.startsWith("|"))
			trace = "|"+trace;
		if(!trace.endsWith("|"))
			trace = trace+"|";
		int i,j;
		 i = trace.indexOf('|',1);
		 // Exactly one inner bar is allowed: the first bar after the start must also be the last
		 // before the end, or the spec names other than two columns.
		 j = trace.lastIndexOf('|',trace.length()-2);
		if(i<0 || i!=j)
			throw new MidasException("Illegal column/trace specification for scatter plot '"+
					trace+"'. Expected form of '|X|Y|'");
		super.setTraces(trace);
	}

	/**
	 * Allocates the buffers of the shown columns and locates the
	 * X and Y columns by name.
	 */
	protected void updateRecData(double[][] data, int n) {
		String traceX = getX();
		String traceY = getY();

		X = -1;
		Y = -1;
		for (int i = 0; i < data.length; i++) {
			// Hidden columns lose their buffers; shown ones are sized to n values.
			if (!show(i)) {
				data[i] = null;
			} else if (data[i] == null) {
				data[i] = new double[n];
			} else if (data[i].length != n) {
				data[i] = new double[n];
			}
			// The first column whose name matches wins when names repeat.
			if(X<0 && traceX.equals(recNames[i]))
				X = i;
			if (Y<0 && traceY.equals(recNames[i]))
				Y = i;
		}
		
		// Validation check
		if(X<0 && Y<0) {
			warning("Could not find column X='"+traceX+"' or Y='"+traceY+"'");
			X=0;
			Y=0;
			data[0] = new double[n];
		} else if (X<0) {
			warning("Could not find column X='"+traceX+"'");
			// With one column missing the other is reused, so the points lie on the diagonal.
			X=Y;  // Assume same column values
		} else if (Y<0) {
			warning("Could not find column Y='"+traceY+"'");
			Y=X; // Assume same column values
		}
	}
	
	/** 
	 * Finds and sets the X, Y, And Z range, based on the
	 * points in the current scatter plot layer.
	 */
	@Override
	public void findRange() {
		super.findRange();
		int i, len;
		len = ndata;
		// In realtime mode only the first size points are buffered.
		if (len > size && realtime) len = size;
		// An empty layer gets a unit range and a single point a range of width 1 around it, so the
		// axes never have zero width.
		if (len < 1) {
			x1=0;
			x2=1;
			y1=0;
			y2=1;
		} else if (len == 1) {
			x1=recData[X][0]-.5;
			x2=recData[X][0]+.5;
			y1=recData[Y][0]-.5;
			y2=recData[Y][0]+.5;
		} else {
			x1 = recData[X][0];
			x2 = recData[X][0];
			y1 = recData[Y][0];
			y2 = recData[Y][0];
			for (i=1; i<len; i++) {
				x1 = Math.min(x1, recData[X][i]);
				x2 = Math.max(x2, recData[X][i]);
				y1 = Math.min(y1, recData[Y][i]);
				y2 = Math.max(y2, recData[Y][i]);
			}
		}
		z1=0;
		z2=1;
		a1=y1;
		a2=y2;
	}

	@Override
	public void draw(int opt) {
		// If the lock can't be taken the frame is skipped rather than waiting.
		if (!lock()) return;
		try {
			int i, j;
			clearNeedRefresh();
			isReset = false;
			Line lin = line.copy();
			int len = ndata;
			if (len > size && realtime) len = size;
			int nframe = 0;
			int first = 0;
			int last = len;
			
			if(size>0) {
				last = frame;
			}
			
			nframe = last - first;
			if (nframe <= 0) return;


			
			// X and Y are interleaved as pairs for drawLine with a stride of 2.
			double[] dbuf = new double[len*2];
			for (i=0,j=0; i<len; i++,j+=2) {
				dbuf[j] = recData[X][i];
				dbuf[j+1] = recData[Y][i];
			}
			
			MP.drawLine(dbuf, 0, 2, len, lin, 32, false);
			frameDrawn = true;
		} finally {
			unlock();
		}
	}
}
