/*
 * Draws a world map layer from 256-pixel square map tiles, fetched from a local tile directory or
 * from two tile servers over HTTP. Each `process` call picks a zoom level from the plot's scale
 * and works out which tile columns and rows cover the view. It then calls `loadTiles` once per
 * enabled tile type. `loadTiles` fills parallel URL and image arrays that `draw` reads using the
 * same row-major index. Server reachability is probed lazily and remembered in the `*Available`
 * fields: 0 means not yet checked, 1 means usable and -1 means unusable.
 */
package nxm.sys.libg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.InetAddress;
import java.net.URI;

import javax.imageio.ImageIO;

import nxm.sys.inc.Constants;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class LayerGMap extends Layer implements ImageObserver {
// Inner downloaded data

	private BufferedImage[] mbis;
	private BufferedImage[] tbis;
	private BufferedImage[] ibis;

	private String[] murls;
	private String[] turls;
	private String[] iurls;

	private String imgServer;
	private String mapServer;
	private String localServer;

	/**
	 * `mapAvailable` serves both the chart and overlay tile types, since both load from
	 * `mapServer`.
	 */
	private int mapAvailable;
	private int imgAvailable;
	private int localAvailable; // negative means unavailable

	private boolean mapUse;
	private boolean imgUse;
	private boolean tapUse;
	private boolean localUse;

	/**
	 * Deepest zoom level served so far from local files; it caps the level choice once the image
	 * server is marked unusable.
	 */
	private int maxLocalLevel;

// Utility

	public static final String optionsList = "Imagery,Charts,Overlay,Contrast";
	protected static final int O_IMAGERY = 1;
	protected static final int O_CHARTS = 2;
	protected static final int O_OVERLAY = 4;
	protected static final int O_CONTRAST = 8;
	protected static final int O_DEFAULT = O_IMAGERY+O_OVERLAY;

// Inner properties

	protected int options=O_DEFAULT;

	/**
	 * Only `contrast` is read by the code shown; this field is not.
	 */
	protected int opaqueness=75;
	protected int contrast=50;
	protected double maxComp = 1.5;
	protected double minComp = 0.001;
	protected static int maxLevel = 18;

	protected int jper;
	protected int busy;

// ----- open and access methods --------------------------------

	public LayerGMap() {
		name = "GMAP";
		typeClass = 7;
		frame = 0;
		size = 0;
		imgServer = "kh1.google.com";
		mapServer = "mt1.google.com";
		localServer = "/midas/mapdata/gmap";
		// The local directory is probed once here, so a directory created later is not picked up
		// by this instance.
		localAvailable = checkServer(localServer);
	}

	public boolean setFile(PlotFile pf, Table tab, Args MA) {
		// The file, table and arguments are ignored; tiles are loaded for whatever part of the
		// world grid the plot currently shows.
		process();
		return true;
	}

	public void process() {
		double box[] = MP.getXYGrid(-180,180,-90,90);
		double gx1 = box[0];
		double gx2 = box[1];
		double gy1 = box[2];
		double gy2 = box[3];
		process(gx1,gx2,gy1,gy2);
	}

	public void process(double gx1, double gx2, double gy1, double gy2) {
		double res = 1./MP.mxx;
		if (MP.view == 13) res*=Constants.RAD2DEG;
		int level = 1;
		int div = 1;
		// Doubles the tile count per axis until one tile pixel covers less than `maxComp` screen
		// pixels. Example: at `res`=0.1 deg/pixel, level 4 (div 8) gives ppc 1.76 and level 5 (div
		// 16) gives 0.879, so the loop stops at level 5.
		while (level < maxLevel) {
			double dpc = 360./div/256.;
			double ppc = dpc / res;
			if (ppc < maxComp) break;
			if (imgAvailable < 0) {
				if (level >= maxLocalLevel) break;
			}
			level++;
			div *= 2;
		}

		double d;
		xstart = -180;
		xdelta = 360./div;
		d = Math.max(-180,gx1);
		// Snaps to whole tiles. Example: `div`=16 makes `xdelta`=22.5, and a view from -10 to 10
		// gives `sx`=7, `xstart`=-22.5 and `frame`=2. The 0.01 and 0.99 terms absorb rounding at
		// exact tile edges.
		int sx = Math.max(0, (int)((d-xstart) / xdelta + 0.01));
		xstart += xdelta * sx;
		d = Math.min(180,gx2);
		frame = (int)((d-xstart) / xdelta + 0.99);
		frame = Math.min(frame, div - sx);

		// Rows run from the top down in Mercator units spanning ±180, so `ydelta` is negative and
		// the top latitude `gy2` sets the first row.
		ystart = 180;
		ydelta = -360./div;
		d = Math.max(-180,ViewMercader.lat2mer(gy2));
		int sy = Math.max(0, (int)((d-ystart) / ydelta + 0.01));
		ystart += ydelta * sy;    
		d = Math.min(180,ViewMercader.lat2mer(gy1));
		size = (int)((d-ystart) / ydelta + 0.99);
		size = Math.min(size, div - sy);

		jper = 256;
		// Outside view 12, coarse levels draw each tile in 32-row strips instead of one 256-row
		// strip, which follows the Mercator curve more closely.
		if (MP.view != 12 && level < 4) jper = 32;

		imgUse = (options & O_IMAGERY) != 0;
		// Charts are suppressed while imagery is on, and the overlay is suppressed while charts
		// are on. The default of Imagery plus Overlay loads image and overlay tiles.
		mapUse = (options & O_CHARTS) != 0 && ((options & O_IMAGERY) == 0);
		tapUse = (options & O_OVERLAY) != 0 && ((options & O_CHARTS) == 0);
    
		if (imgUse) loadTiles(1,level,sx,sy,frame,size);
		if (mapUse) loadTiles(2,level,sx,sy,frame,size);
		if (tapUse) loadTiles(4,level,sx,sy,frame,size);
	}

	private int checkServer(String server) {
		int defstat = -1;
		if (server.equals(localServer)) {
			File f = new File(server);
			// For the local directory only existence is tested. For remote hosts, a successful
			// name lookup alone counts as available.
			return f.exists()? 1 : -1;
		} else {
			try {
				Shell.info("Resolving " + server);
				InetAddress ia = InetAddress.getByName(server);
				Shell.info("Connecting to " + ia);
				return 1;
			} catch (Exception e) {
				warning(e.getMessage());
				warning("Problem connecting to " + server);
				return defstat;
			}
		}
	}

	private void loadTiles(int type, int level, int sx, int sy, int nx, int ny) {
		boolean bx, by;
		int z = 0;
		String url = null;
		String lurl = null;
		BufferedImage bi = null;
		String[] urls = null;
		// New arrays replace the cached ones at the end, so tiles outside the current view are
		// dropped from the cache.
		String[] u = new String[nx*ny];
		BufferedImage[] bis = null;
		BufferedImage[] b = new BufferedImage[nx*ny];
		if (type == 1) {
			urls = iurls;
			bis = ibis;
		}
		if (type == 2) {
			urls = murls;
			bis = mbis;
		}
		if (type == 4) {
			urls = turls;
			bis = tbis;
		}
		StringBuffer sb = new StringBuffer(32);
		for (int y=0; y<ny; y++) { // q=0,r=1,s=2,t=3
			for (int x=0; x<nx; x++) {
				// Progress percent; the +1 in the divisor keeps it below 100 until `draw` resets
				// it.
				busy = (z + 1)*100/(nx*ny + 1);
				bi = null;
				int ix = sx+x;
				int iy = sy+y;
				if (type == 1) {
					sb.setLength(0);
					sb.append('t');
					// Builds a quadtree key with one letter per level below 1. Each letter comes
					// from one bit of `ix` and `iy`, taken from the most significant bit down.
					for (int i=2; i<=level; i++) {
						int mask = 1<<(level-i);
						bx = (ix & mask) != 0;
						by = (iy & mask) != 0;
						if (by) {
							sb.append(bx? 's' : 't'); // 2, 3
						} else {
							sb.append(bx? 'r' : 'q'); // 1, 0
						}
					}
					url = "/kh?v=3&n=404&t=" + sb;
					lurl = "/kh_" + sb + ".jpg";
				} else if (type == 2) {
					int iz = 18-level;
					url = "/mt?v=t2.2&n=404&x="+ix+"&y="+iy+"&zoom="+iz;
					lurl = "/mt_t2_x"+ix+"y"+iy+"zoom"+iz+".jpg";
				} else if (type == 4) {
					int iz = 18-level;
					url = "/mt?v=t2t.2&n=404&x="+ix+"&y="+iy+"&zoom="+iz;
					lurl = "/mt_t2t_x"+ix+"y"+iy+"zoom"+iz+".jpg";
				}
				// A tile already fetched under the same URL is reused from the previous call for
				// this type.
				if (urls != null) {
					for (int c=0; c<urls.length; c++) {
						if (url.equals(urls[c])) {
							bi = bis[c];
							break;
						}
					}
				}
				if (bi == null) {
					String surl = null;
					boolean load = true;
					if (localAvailable > 0) {
						surl = localServer+lurl;
						File f = new File(surl);
						surl = f.exists() ? ("file:" + localServer+lurl) : null;
					}
					if (surl != null) {
						// The local file takes precedence over the servers, and its level is
						// recorded for the zoom cap in `process`.
						maxLocalLevel = Math.max(maxLocalLevel, level);
					} else
					if (type == 1) {
						// Each server is probed once; after a failed probe, later tiles for that
						// server are skipped without any network attempt.
						if (imgAvailable == 0) imgAvailable = checkServer(imgServer);
						if (imgAvailable < 0) load = false;
						surl = "http://"+imgServer+url;
					} else {
						if (mapAvailable == 0) mapAvailable = checkServer(mapServer);
						if (mapAvailable < 0) load = false;
						surl = "http://"+mapServer+url;
					}
					// an unreachable server leaves this tile empty
					if (load) {
						Shell.info("Loading "+surl);
						try {
							bi = ImageIO.read(new URI(surl).toURL());
						} catch (Exception e) {
							// A failed read leaves the slot null, and `draw` skips null slots.
							warning("GMapErr: No data from Google: " + e);
						}
					}
				}
				u[z] = url;
				b[z] = bi;
				z++;
			}
		}
		if (type == 1) {
			iurls = u;
			ibis = b;
		}
		if (type == 2) {
			murls = u;
			mbis = b;
		}
		if (type == 4) {
			turls = u;
			tbis = b;
		}
	}

	@Override
	public void findRange() {
		x1 = -180;
		x2 = 180;
		y1 = -90;
		y2 = 90;
		z1 = 0;
		z2 = 1;
		a1 = y1;
		a2 = y2;
	}

	@Override
	public void findFullRange() {
		findFullRange(pf);
	}

	@Override
	public void draw(int flag) {
		super.draw(flag);
		if (MP.xvy || MP.gc == null) return;

		double box[] = MP.getXYGrid(-180,180,-90,90);
		double gx1 = box[0];
		double gx2 = box[1];
		double gy1 = box[2];
		double gy2 = box[3];
		process(gx1,gx2,gy1,gy2);

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < frame; x++) {
				if (MP.cancel) break;
				// Matches the row-major order `loadTiles` used, with `nx` equal to `frame`.
				int z = x + y*frame;
				int jx1=0;
				int jx2=256;
				int jy1=0;
				int jy2=256;
				int ix1=MP.ix1;
				int ix2=MP.ix2;
				int iy1=MP.iy1;
				int iy2=MP.iy2;
				double xs = xstart + x*xdelta;
				double xe = xstart + (x+1)*xdelta;
				double xd = (xe - xs) / jx2;
				double ys = ystart + y*ydelta;
				double ye = ystart + (y+1)*ydelta;
				double yd = (ye - ys) / jy2;
				if (MP.is2D) {
					if (xs > MP.rx2) continue;
					if (xs + jx2*xd < MP.rx1) continue;
					// Limits drawing to the tile pixel columns that fall inside the plot's x
					// range, with half-pixel rounding margins.
					jx1=Math.max(jx1, (int)((MP.rx1-xs)/xd+0.49));
					jx2=Math.min(jx2, (int)((MP.rx2-xs)/xd+1.51));
					ys = ViewMercader.mer2lat(ys);
					ye = ViewMercader.mer2lat(ye);
					yd = (ye - ys) / jy2;
					ix1=(int)(MP.mxx*(xs+jx1*xd) + MP.mxb);
					ix2=(int)(MP.mxx*(xs+jx2*xd) + MP.mxb);
					int jy2x;
					// Each strip maps its own Mercator rows to latitude, so the nonlinear vertical
					// scale is approximated piecewise and not stretched linearly over the whole
					// tile.
					for (jy1=0; jy1<jy2; jy1=jy2x) {
						jy2x = Math.min(jy1+jper,jy2);
						double ym1 = ystart + y*ydelta + jy1*ydelta / 256.;
						double ym2 = ystart + y*ydelta + jy2x*ydelta / 256.;
						ym1 = ViewMercader.mer2lat(ym1);
						ym2 = ViewMercader.mer2lat(ym2);
						if (MP.view == 12) {
							iy1 = MP.viewMerc.ry2iy(ym1);
							iy2 = MP.viewMerc.ry2iy(ym2);
						} else {
							iy1 = (int)(MP.myy*ym1 + MP.myb);
							iy2 = (int)(MP.myy*ym2 + MP.myb);
						}
						if (imgUse && ibis[z] != null) MP.gc.drawImage(ibis[z], ix1, iy1, ix2, iy2, jx1, jy1, jx2, jy2x, this);
						if (mapUse && mbis[z] != null) MP.gc.drawImage(mbis[z], ix1, iy1, ix2, iy2, jx1, jy1, jx2, jy2x, this);
						if (tapUse && tbis[z] != null) MP.gc.drawImage(tbis[z], ix1, iy1, ix2, iy2, jx1, jy1, jx2, jy2x, this);
					}
				} else {
					// Outside 2D mode only imagery tiles are drawn, and each is drawn whole.
					if (imgUse && ibis[z] != null) MP.drawImage(ibis[z], null, true, xs, xd, jx2, ys, yd, jy2);
				}
			}
		}
		busy = 0;
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning true asks AWT to keep sending updates for images still loading.
		return true;
	}

	public void setOptions(String list) {
		int oldOptions = options;
		options = Parser.mask(optionsList, list, options);
		// Refreshes only when the option mask actually changed.
		if (options != oldOptions) refresh();
	}

	public String getOptions() {
		return Parser.mask2s(optionsList, options);
	}

	public void setContrast(int percent) {
		int oldContrast = contrast;
		// Clamped to 0..100; a redraw is triggered only when Contrast is enabled.
		contrast = Math.max(0, Math.min(100, percent));
		if (contrast != oldContrast && (options & O_CONTRAST) != 0) refresh();
	}

	public int getContrast() {
		return contrast;
	}

	public int getBusy() {
		return busy;
	}
}
