/*
 * Builds and draws reference grid lines for a plot layer, choosing the pattern by the plot's view
 * number. update fills fbuf with segments, each a header holding point count and color index
 * (padded to dim), a bounding range of two points, then the points; ndata marks how much is filled
 * and dim how many coordinates each point has. draw walks those segments, skips those whose range
 * misses the visible area in some views, and passes the rest to MP.drawLine. View 15 keeps no
 * segments and instead draws three labelled gray planes through draw3DGraphGrid and its three
 * plane helpers.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.text.DecimalFormat;

public class LayerGrid extends Layer
{
	/**
	 * Coordinates per stored point, 2 for views 10 to 14 and 3 for views 9 and 15; draw steps
	 * through fbuf by it and the 3D label code passes it to rwc2pix.
	 */
	private int dim;
	private float[] fbuf;
	/**
	 * Tick labels show at most two decimals, e.g. 1.3333 prints as 1.33 and 2.0 as 2.
	 */
	private DecimalFormat df = new DecimalFormat("#.##");

	public LayerGrid()
	{
		setColorMap(9,-1);
		name = "GRID";
	}
	@Override
	public void update()
	{
		// The buffer is rebuilt only when the view number differs from MP.viewLast; otherwise the
		// segments already built are kept.
		if(MP.view == MP.viewLast) return;

		// Each branch writes from index 0; a view that matches no branch leaves ndata at zero, so
		// draw returns without drawing.
		ndata = 0;

		if(MP.view == 10)
		{
			double rmax = Math.max(Math.abs(MP.ory1),Math.abs(MP.ory2));
			fbuf = new float[8*257];

			for(int n=30; n <= 90; n+= 30)
			{
				int ic = 2;
				// Radii are a third, two thirds and all of rmax, e.g. rmax 6 gives 2, 4 and 6.
				double r = rmax * n / 90.0;
				// 73 points: the first coordinate runs -180 to 180 in steps of 5 while the second
				// stays at r.
				set2D(73,ic);

				set2D(-180.0,r);
				set2D( 180.0,r);

				for(int nn=-180; nn <= 180; nn += 5)
					set2D(nn,r);
			}

			for(int n=-180; n <= 180; n += 30)
			{
				int ic; if(n == 0) ic = 1; else ic = 2;

				// 19 points: the second coordinate runs 0 to rmax in steps of rmax/18 at a fixed
				// first coordinate n; n == 0 gets color 1, the rest color 2.
				set2D(19, ic);

				set2D(n, 0);
				set2D(n, 90);

				for(int nn=0; nn <= 90; nn += 5)
					set2D(n,rmax * nn / 90.0);
			}

			dim = 2;
		}
		else if(MP.view == 11 || MP.view == 12 || MP.view == 13 || MP.view == 14)
		{
			// latitude and longitude lines; sized to hold exactly both loops
			fbuf = new float[8368];

			// Eleven lines at -75 to 75 every 15, each 2 header + 4 range + 181*2 point floats =
			// 368, so 4048 floats; n == 0 gets color 1.
			for(int n=-75; n <= 75; n+= 15)
			{
				int ic; if(n == 0) ic = 1; else ic = 2;

				set2D(181,ic);

				set2D(-180,n);
				set2D( 180,n);

				for(int nn=-180; nn <= 180; nn += 2)
					set2D(nn,n);
			}

			for(int n=-180; n <= 165; n+=15)
			{
				int ic; if(n == 0) ic = 1; else ic = 2;

				// 87 points: -85, then -84 to 84 in steps of 2 (85 points), then 85; with the
				// range pair each line takes 2 + 4 + 174 = 180 floats, 24 lines take 4320, and
				// with 4048 that fills all 8368.
				set2D(87, ic);

				set2D(n,-85);
				set2D(n, 85);
				set2D(n,-85);

				for(int nn=-84; nn <= 84; nn+=2)
					set2D(n,nn);

				set2D(n,85);
			}

			dim = 2;
		}
		else if(MP.view == 9)
		{
			int np = 5;//NUMBER OF POINTS ON 1 SIDE
			int ng = np*2;//NUMBER OF POINTS TOTAL
			fbuf= new float[3*(3+ng+1)*3]; //3 axes, header + range + points, 3 COORDINATES PER POINT.
			double xc=0,yc=0,zc=0;//center point of the grid.
			double xd=1.0/np,yd=1.0/np,zd=1.0/np;  //x, y, and z delta.
			int ic = 1;
			// 3D header is count 11, color 1 and a zero pad that draw skips; range runs from the
			// center to the positive end, and points go -1 to 1 in steps of 0.2, so each axis
			// takes 3 + 6 + 33 = 42 floats and the three fill all 126.
			set3D(ng+1,ic,0);//x axis
			set3D(xc,yc,zc);
			set3D(xc+(np*xd),yc,zc);

			for(int n = -np;n<=np;n++)
			{
				set3D(xc+(n*xd),yc,zc);
			}

			set3D(ng+1,ic,0);//y axis
			set3D(xc,yc,zc);
			set3D(xc,yc+(np*yd),zc);

			for(int n = -np;n<=np;n++)
			{
				set3D(xc,yc+(n*yd),zc);
			}

			set3D(ng+1,ic,0);//z axis
			set3D(xc,yc,zc);
			set3D(xc,yc,zc+(np*zd));

			for(int n = -np;n<=np;n++)
			{
				set3D(xc,yc,zc+(n*zd));
			}

			ic = 2;


			dim = 3;
		}
		else if(MP.view == 15)
		{
			ndata++;// only marks the layer as having something to draw

			dim = 3;
		}
	}
	/**
	 * Appends one point at ndata and advances it; there is no bounds check, so writing past what
	 * the branch allocated throws ArrayIndexOutOfBoundsException.
	 */
	private void set2D(int x, int y)
	{
		fbuf[ndata++] = x;
		fbuf[ndata++] = y;
	}
	private void set2D(double x, double y)
	{
		fbuf[ndata++] = (float)x;
		fbuf[ndata++] = (float)y;
	}
	/**
	 * The int form stores the header's count, color and pad.
	 */
	private void set3D(int x, int y, int z)
	{
		fbuf[ndata++] = x;
		fbuf[ndata++] = y;
		fbuf[ndata++] = z;
	}
	private void set3D(double x, double y, double z)
	{
		fbuf[ndata++] = (float)x;
		fbuf[ndata++] = (float)y;
		fbuf[ndata++] = (float)z;
	}
	@Override
	public void findRange()
	{
		super.findRange();

		// Views 11 to 13 replace the computed extent with the whole -180..180 by -90..90 area;
		// view 14 keeps what super.findRange found.
		if(MP.view == 11 || MP.view == 12 || MP.view == 13)
		{
			x1 = -180;
			x2 =  180;
			y1 =  -90;
			y2 =   90;

			a1 = y1; a2 = y2;
		}
	}
	@Override
	public void draw(int flag)
	{
		super.draw(flag);

		// View 15 draws its planes directly and never reads fbuf, so it returns before the ndata
		// check.
		if(MP.view == 15) {
			draw3DGraphGrid();
			return;
		}

		if(ndata <= 0) return;

		// Color changes go to a copy so the layer's own line keeps its color.
		Line lin = line.copy();

		int dim = this.dim;
		int ndata = this.ndata;
		float[] fbufRef = fbuf;
		int fbufLen = fbufRef.length;
		Color[] colors = this.colors;
		int colorsLen = colors.length;

		int k;
		for(int j=0; j < ndata; j = k)
		{
			// Stops when no full header fits in what remains of fbuf.
			if(j+2 >= fbufLen) break;
			int npts = (int)fbufRef[j++];
			int ncol = (int)fbufRef[j++];

			// 3D headers carry one pad value after count and color.
			if(dim > 2) j += (dim - 2);

			// start of the next segment: range pair plus npts points
			k = j+(dim*(2+npts));
			// A negative or very large npts can make k negative through overflow; drawing then
			// stops with a warning.
			if(k < 0) {
				warning("LayerGrid.draw invalid next j of " + k + ": current j=" + j + " npts=" + npts + " dim=" + dim + " fbufLen="+ fbufLen + " ndata=" + this.data);
				return;
			}
			// k is computed first so that each continue resumes at the next segment, since the
			// loop step sets j = k; these views test the range x1,y1,x2,y2 against MP.rx1..rx2 and
			// MP.ry1..ry2 and skip a segment lying wholly outside.
			if(MP.view != 13 && MP.view != 9 && MP.view != 10) {
				// skip segments whose range lies outside the visible area
				if(MP.view == 14) {
					// View 14 skips on x2 only when x2 <= MP.orx1 and x2 + 360 >= MP.orx2, e.g.
					// orx1 0 and orx2 400 keep a segment ending at -10 since 350 < 400.
					if(j < fbufLen && fbufRef[j++] >= MP.rx2) continue;
					if(j < fbufLen && fbufRef[j++] >= MP.ry2) continue;
					if(j < fbufLen && fbufRef[j] <= (MP.orx1)) {
						if(fbufRef[j] +360.0f >= MP.orx2) continue;
					}
					++j;//skip over big jump
					if(j < fbufLen && fbufRef[j++] <= MP.ry1) continue;
				}
				else {
					if(j < fbufLen && fbufRef[j++] >= MP.rx2) continue;
					if(j < fbufLen && fbufRef[j++] >= MP.ry2) continue;
					if(j < fbufLen && fbufRef[j++] <= MP.rx1) continue;
					if(j < fbufLen && fbufRef[j++] <= MP.ry1) continue;
				}
			} else {
				// Views 9, 10 and 13 draw every segment and just step over the range pair, 2*dim
				// floats, to reach the first point.
				j += (2 * dim);
			}
			// Guards a range pair that ran past the end of fbuf.
			if(j >= fbufLen) return;
			// Index 0 and indices past the map are refused; the copy then keeps the previous
			// segment's color, or the line's own color for the first.
			if((ncol < colorsLen) && (ncol > 0)) {
				lin.setColor(colors[ncol]);
			}
			else {
				warning("LayerGrid.draw color number " + ncol + " is Out Of Range, using previous color " + lin.getColor());
			}

			// For view 9 pixel flag 8 is set only around this one line and cleared right after.
			if(MP.view == 9) MP.pix.setFlag(8);
			MP.drawLine(fbufRef,j,dim,npts,lin);

			if(MP.view == 9) MP.pix.clrFlag(8);
		}
	}

	private void draw3DGraphGrid()
	{
		double[] centerPoints = {MP.view3D.xcenter,MP.view3D.ycenter,MP.view3D.zcenter,MP.view3D.xcenter,MP.view3D.ycenter,MP.view3D.zcenter};

		// Half-extents of the original ranges; e.g. orx1 -10 and orx2 10 give xrange 10 and, with
		// 5 lines, a tick every 2.
		double xrange = Math.abs(MP.orx1-MP.orx2)/2;
		double yrange = Math.abs(MP.ory1-MP.ory2)/2;
		double zrange = Math.abs(MP.orz1-MP.orz2)/2;

		int numberOfLines = 5;

		Line lin = line.copy();

		Color origC = lin.getColor();

		// Grid lines use the gray copy; origC goes back into the graphics context at the end so
		// later drawing keeps the line's color.
		lin.setColor(Color.gray);

		drawXYGrid(centerPoints, xrange, yrange, zrange,numberOfLines,lin,origC);

		drawYZGrid(centerPoints, xrange, yrange, zrange,numberOfLines,lin,origC);

		drawXZGrid(centerPoints, xrange, yrange, zrange,numberOfLines,lin,origC);

		MP.gc.setColor(origC);

	}

	/**
	 * Draws the grid on the ZX plane of the graph
	 */
	private void drawXZGrid(double[] centerPoints, double xrange, double yrange, double zrange, int numberOfLines, Line lin, Color orig)
	{
		Pix pixCenter = new Pix(1,0);

		MP.viewer.rwc2pix(centerPoints,0, 3, 2, pixCenter);

		double xshift = (xrange)/numberOfLines;
		double zshift = (zrange)/numberOfLines;
		double yshift = 0;

		// The alternate XZ layout moves the plane from y = 0 to y = yrange.
		if(MP.view3D.needAltXZGrid()) yshift = (yrange);

		Pix pixToDraw = new Pix(2,0);

		// Six passes for five intervals: each draws a line along x at z = i*zshift and one along z
		// at x = i*xshift, both from 0 to the half-range, then labels the z value.
		for(int i = 0;i <= numberOfLines; i++)
		{
			MP.setColor(Color.GRAY);

			double[] arr = new double[6];

			arr[0] = (xrange);
			arr[1] = yshift;
			arr[2] = zshift *i;

			arr[3] = 0;
			arr[4] = yshift;
			arr[5] = zshift *i;

			MP.viewer.rwc2pix(arr, 0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);

			arr = new double[6];

			arr[0] = xshift *i;
			arr[1] = yshift;
			arr[2] = zrange;

			arr[3] = xshift *i;
			arr[4] = yshift ;
			arr[5] = 0;

			MP.viewer.rwc2pix(arr, 0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);

			MP.setColor(orig);

			// Labels sit one step past xrange, or one step below 0 when the alternate YZ layout
			// puts that plane at x = xrange; only the first converted pixel is used.
			arr[0] = (xrange)+xshift;
			if(MP.view3D.needAltYZGrid())arr[0] = -xshift;
			arr[1] = yshift;
			// Draw the grid value number on the XZ plane
			arr[2] = zshift *i;

			arr[4] = yshift;
			MP.viewer.rwc2pix(arr, 0, dim, 2, pixToDraw);
			MP.gc.drawString(this.df.format((zshift *i)) ,pixToDraw.x[0],pixToDraw.y[0]);

		}

		double[] arr = new double[6];
		int textAdjustment = 0;
		// The axis label goes two steps out in x, or three below 0 in the alternate YZ layout;
		// (5+1)/2 is integer 3, so it sits beside the tick at z = 3*zshift.
		arr[0] = xrange  + (2 * xshift);

		if(MP.view3D.needAltYZGrid())arr[0] = -xshift*3;
		arr[1] = MP.view3D.needAltXZGrid()? yrange:0;

		//  This finds the center of the Z grid numbers to place the Z-label.
		arr[2] = zshift*((numberOfLines + 1)/2);


		MP.viewer.rwc2pix(arr, 0, dim, 2, pixToDraw);

		// The placeholder "None (U)" becomes the axis letter; longer labels move left by MP.tw per
		// extra character, e.g. four characters shift 3*MP.tw.
		String zLabel = MP.getZAxisLabel().contentEquals("None (U)") ? "Z" : MP.getZAxisLabel();
		textAdjustment =  (zLabel.length()-1)*MP.tw;

		MP.gc.drawString(zLabel,pixToDraw.x[0]-textAdjustment,pixToDraw.y[0]);

	}

	/**
	 * Draws the grid for the YZ plane of the graph
	 */

	private void drawYZGrid(double[] centerPoints, double xrange, double yrange, double zrange, int numberOfLines, Line lin, Color orig)
	{
		Pix pixCenter = new Pix(1,0);

		MP.viewer.rwc2pix(centerPoints,0, 3, 2, pixCenter);

		double xshift = xrange/numberOfLines;
		double yshift = yrange/numberOfLines;
		double zshift = zrange/numberOfLines;
		double zzshift = 0;
		double xxshift = 0;

		// zzshift ends as zrange whenever the alternate XY layout is on, since the later checks
		// set zrange when both alternates are on; otherwise it is 0.
		if(MP.view3D.needAltXYGrid())
		{
			zzshift = MP.view3D.needAltXZGrid()?0:zrange;
		}
		// The plane sits at x = 0, or at x = xrange with the alternate YZ layout.
		if(MP.view3D.needAltYZGrid()) xxshift = xrange;

		Pix pixToDraw = new Pix(2,0);

		// Each pass draws a line along z at y = i*yshift and one along y at z = i*zshift, then
		// labels the y value beside the far x edge.
		for(int i = 0;i <= numberOfLines; i++)
		{
			MP.setColor(Color.GRAY);

			double[] arr = new double[6];
			arr[0] = xxshift;
			arr[1] = yshift *i;
			arr[2] = (zrange);

			arr[3] = xxshift;
			arr[4] = yshift *i;
			arr[5] = 0;

			MP.viewer.rwc2pix(arr,0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);
			arr = new double[6];
			arr[0] = xxshift;
			arr[1] = yrange;
			arr[2] = zshift *i;
			arr[3] = xxshift;
			arr[4] = 0;
			arr[5] = zshift *i;

			MP.viewer.rwc2pix(arr,0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);

			MP.setColor(orig);

			arr[0] = (xrange)+xshift;
			if(MP.view3D.needAltYZGrid())arr[0] = -xshift;
			arr[1] = yshift *i;
			arr[2] = zzshift;
			if(MP.view3D.needAltXYGrid()&& MP.view3D.needAltXZGrid())arr[2] = zrange;

			//Draw the grid value number on the YZ plane
			MP.viewer.rwc2pix(arr,0, dim, 2, pixToDraw);

			MP.gc.drawString(this.df.format((yshift *i)) ,pixToDraw.x[0],pixToDraw.y[0]);

		}

		double[] arr = new double[6];
		int textAdjustment = 0;
		arr[0] = (xrange  + (xshift*2));
		if(MP.view3D.needAltYZGrid())arr[0] = -(xshift * 2);

		//  This finds the center of the Y grid numbers to place the Y-label.
		arr[1] = yshift*((numberOfLines + 1)/2);
		arr[2] = (zzshift);
		if(MP.view3D.needAltXYGrid()&& MP.view3D.needAltXZGrid())arr[2] = zrange;

		MP.viewer.rwc2pix(arr,0, dim, 2, pixToDraw);
		String yLabel = MP.getYAxisLabel().contentEquals("None (U)") ? "Y" : MP.getYAxisLabel();
		textAdjustment =  (yLabel.length()-1)*MP.tw;

		MP.gc.drawString(yLabel,pixToDraw.x[0]-textAdjustment,pixToDraw.y[0]);

	}

	/**
	 * Draws the grid on the XY plane of the graph
	 */
	private void drawXYGrid(double[] centerPoints, double xrange, double yrange,
			double zrange, int numberOfLines, Line lin, Color orig) {

		Pix pixCenter = new Pix(1,0);

		MP.viewer.rwc2pix(centerPoints,0, 3, 2, pixCenter);

		double xshift = (xrange)/numberOfLines;
		double yshift = (yrange)/numberOfLines;
		double zshift = 0;

		double labelshift = yshift * 2;
		// The plane sits at z = 0, or at z = zrange with the alternate XY layout.
		if(MP.view3D.needAltXYGrid())zshift =zrange;

		Pix pixToDraw = new Pix(2,0);

		for(int i = 0;i <= numberOfLines; i++)
		{
			MP.setColor(Color.GRAY);
			double[] arr = new double[6];

			// Unset slots stay 0, so this line runs from (i*xshift, yrange) to (i*xshift, 0) and
			// the next from (xrange, i*yshift) to (0, i*yshift).
			arr[0] = xshift *i;
			arr[1] = (yrange);
			arr[2] = zshift;
			arr[3] = xshift *i;
			arr[5] = zshift;

			MP.viewer.rwc2pix(arr, 0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);
			arr = new double[6];

			arr[0] = (xrange);
			arr[1] = yshift *i;
			arr[2] = zshift;
			arr[4] = yshift *i;
			arr[5] = zshift;

			MP.viewer.rwc2pix(arr, 0, 3, 2, pixToDraw);

			MP.drawPixels(pixToDraw.x, pixToDraw.y,2,lin);

			MP.setColor(orig);

			arr[0] = xshift *i;
			arr[1] = (yrange)+yshift;
			if(MP.view3D.needAltXZGrid())
			{
				// The alternate XZ layout puts tick labels 1.5 steps below y = 0 instead of one
				// step past yrange.
				arr[1] = 0 - (yshift * 1.5);
			}
			arr[2] = zshift;

			MP.viewer.rwc2pix(arr, 0, dim, 2, pixToDraw);
			MP.gc.drawString(this.df.format((xshift *i)) ,pixToDraw.x[0],pixToDraw.y[0]);
		}

		double[] arr = new double[6];
		//Find the center of each point on the grid to show the x label
		arr[0] = xshift*((numberOfLines + 1)/2);
		// The X label sits two steps out, e.g. yshift 2 puts it at yrange + 4 or at -4; unlike the
		// Y and Z labels it gets no left shift.
		arr[1] = (yrange)+labelshift;
		if(MP.view3D.needAltXZGrid())
		{
			arr[1] = 0 - labelshift;
		}
		arr[2] = zshift;

		MP.viewer.rwc2pix(arr, 0, dim, 1, pixToDraw);

		String xLabel = MP.getXAxisLabel().contentEquals("None (U)") ? "X" : MP.getXAxisLabel();

		MP.gc.drawString(xLabel,pixToDraw.x[0],pixToDraw.y[0]);
	}

}
