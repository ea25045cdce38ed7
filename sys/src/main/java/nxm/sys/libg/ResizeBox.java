/*
 * Draws a selection rectangle with nine handle circles around a feature's last drawn pixel bounds,
 * finds which handle a pointer position is on, and turns a handle drag into new minimum or maximum
 * bounds on the feature. getHandle picks a Handle and cursorFromHandle names the matching cursor.
 * directionFromHandleView turns that screen handle into a data-axis Direction using the view's
 * swap and inversion flags, and updateBounds then edits the feature's X and Y ranges, plus its T
 * range when its table holds "DT". processDrag chains these steps for a drag of box. All members
 * are static and the class cannot be instantiated.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;

@InternalUseOnly("PROTOTYPE only - not for use")
public class ResizeBox {

	/**
	 * Radius in pixels of each drawn handle circle; each circle is drawn in a square twice this
	 * wide.
	 */
	static int hRadius = 2;
	/**
	 * Half-width of the square hit zone around each handle centre, one pixel wider than the drawn
	 * circle. With hRadius 2 this is 3, and the tests are strict, so a point up to 2 pixels off
	 * the centre on each axis counts as a hit.
	 */
	static int sRadius = ResizeBox.hRadius + 1;
	static Color selColor = Color.WHITE;
	/**
	 * When true, updateBounds prints its inputs to standard output.
	 */
	private static boolean debugResizing = false;
	
	@InternalUseOnly("Public for testing purposes only")
	public enum Handle {
		NONE("NONE"),
		NW("NW"),
		N("N"),
		NE("NE"),
		W("W"),
		E("E"),
		SW("SW"),
		S("S"),
		SE("SE"),
		MOVE("MOVE");

		private final String name;
		
		private Handle(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
		
	}
	
	@InternalUseOnly("Public for testing purposes only")
	public enum Direction {
		NONE("NONE"),
		NEGXY("NEGXY"),
		NEGY("NEGY"),
		POSXNEGY("POSXNEGY"),
		NEGX("NEGX"),
		POSX("POSX"),
		NEGXPOSY("NEGXPOSY"),
		POSY("POSY"),
		POSXY("POSXY"),
		MOVE("MOVE");
		
		private final String name;
		
		private Direction(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
		
	}
	
	private ResizeBox() {
	}

	/**
	 * Reads the pixel bounds ix1Last to iy2Last stored on the feature and draws on the Graphics
	 * from feature.MP.gc. Circles go at the four corners, the four edge midpoints and the centre,
	 * the same nine points that getHandle tests.
	 */
	static void drawSelectedBox( final Feature feature ) {
		int ix1 = feature.ix1Last;
		int ix2 = feature.ix2Last;
		int iy1 = feature.iy1Last;
		int iy2 = feature.iy2Last;
		int idx = ix2 - ix1;
		int idy = iy2 - iy1;
		Graphics gc = feature.MP.gc;

		gc.setColor(ResizeBox.selColor);
		int diameter = ResizeBox.hRadius + ResizeBox.hRadius;
		// Integer midpoints round toward zero: ix1 10 and ix2 15 give 12.
		int midx = (ix2 + ix1)/2;
		int midy = (iy2 + iy1)/2;
		gc.drawRect(ix1, iy1, idx, idy);
		gc.drawOval(ix1 - hRadius, iy1 - hRadius, diameter, diameter);
		gc.drawOval(ix2 - hRadius, iy1 - hRadius, diameter, diameter);
		gc.drawOval(ix2 - hRadius, iy2 - hRadius, diameter, diameter);
		gc.drawOval(ix1 - hRadius, iy2 - hRadius, diameter, diameter);
		gc.drawOval(ix1 - hRadius, midy - hRadius, diameter, diameter);
		gc.drawOval(ix2 - hRadius, midy - hRadius, diameter, diameter);
		gc.drawOval(midx - hRadius, iy1 - hRadius, diameter, diameter);
		gc.drawOval(midx - hRadius, iy2 - hRadius, diameter, diameter);
		gc.drawOval(midx - hRadius, midy - hRadius, diameter, diameter);
		// Resets the colour to feature.MP.theme.cfg so that later drawing on the same gc is not
		// done in selColor.
		gc.setColor(feature.MP.theme.cfg);
	}
	
	@InternalUseOnly("Public for testing purposes only")
	public static Handle getHandle( final Feature feature, final int px, final int py ) {
		int ix1 = feature.ix1Last;
		int ix2 = feature.ix2Last;
		int iy1 = feature.iy1Last;
		int iy2 = feature.iy2Last;
		int midx = (ix2 + ix1)/2;
		int midy = (iy2 + iy1)/2;

		if (px > (ix1 - sRadius) && px < (ix1 + sRadius) && py > (iy1 - sRadius) && py < (iy1 + sRadius)) {
			return Handle.NW;
		} else if (px > (midx - sRadius) && px < (midx + sRadius) && py > (iy1 - sRadius) && py < (iy1 + sRadius)) {
			return Handle.N;
		} else if (px > (ix2 - sRadius) && px < (ix2 + sRadius) && py > (iy1 - sRadius) && py < (iy1 + sRadius)) {
			return Handle.NE;
		} else if (px > (ix1 - sRadius) && px < (ix1 + sRadius) && py > (midy - sRadius) && py < (midy + sRadius)) {
			return Handle.W;
		} else if (px > (ix2 - sRadius) && px < (ix2 + sRadius) && py > (midy - sRadius) && py < (midy + sRadius)) {
			return Handle.E;
		} else if (px > (ix1 - sRadius) && px < (ix1 + sRadius) && py > (iy2 - sRadius) && py < (iy2 + sRadius)) {
			return Handle.SW;
		} else if (px > (midx - sRadius) && px < (midx + sRadius) && py > (iy2 - sRadius) && py < (iy2 + sRadius)) {
			return Handle.S;
		} else if (px > (ix2 - sRadius) && px < (ix2 + sRadius) && py > (iy2 - sRadius) && py < (iy2 + sRadius)) {
			return Handle.SE;
		} else if (px > (midx - sRadius) && px < (midx + sRadius) && py > (midy - sRadius) && py < (midy + sRadius)) {
			return Handle.MOVE;
		} else {
			return Handle.NONE;
		}
	}

	@InternalUseOnly("Public for testing purposes only")
	public static String cursorFromHandle( final Handle handle ) {
		String handleName = handle.toString();
		if ("MOVE".equals(handleName)) {
			return handleName;
		}
		if ("NONE".equals(handleName)) {
			return "Default";
		}
		return handleName + "Resize";
	}

	/**
	 * Maps the handle through the view's axis flags first, so the same screen handle can change
	 * different bounds in different views.
	 */
	static void updateBounds( final Feature feature, final Handle handle, final Position curr, final int view ) {
		Direction direction = directionFromHandleView(handle, view);
		updateBounds(feature, direction, curr);
	}

	@InternalUseOnly("Public for testing purposes only")
	public static void updateBounds( final Feature feature, final Direction direction, final Position curr ) {
		// Checked once per call; a feature without "DT" in its table never has its T range
		// changed.
		boolean featHasT = feature.toTable().containsKey("DT");
		if (debugResizing) {
			System.out.println("ResizeBox.updateBounds debug information");
			if (featHasT) System.out.println("    feature has T");
			System.out.println("    direction:"+direction);
			System.out.println("    resize box corner / cursor position:"+curr);
		}
		switch (direction) {
		case NEGXY:
			feature.setXMinMax(curr.x, feature.getXMax());
			feature.setYMinMax(curr.y, feature.getYMax());
			if (featHasT) feature.setTMinMax(curr.t, feature.getTMax());
			break;
		case NEGX:
			feature.setXMinMax(curr.x, feature.getXMax());
			break;
		case NEGXPOSY:
			feature.setXMinMax(curr.x, feature.getXMax());
			feature.setYMinMax(feature.getYMin(), curr.y);
			if (featHasT) feature.setTMinMax(feature.getTMin(), curr.t);
			break;
		case POSXNEGY:
			feature.setXMinMax(feature.getXMin(), curr.x);
			feature.setYMinMax(curr.y, feature.getYMax());
			if (featHasT) feature.setTMinMax(curr.t, feature.getTMax());
			break;
		case POSX:
			feature.setXMinMax(feature.getXMin(), curr.x);
			break;
		case POSXY:
			feature.setXMinMax(feature.getXMin(), curr.x);
			feature.setYMinMax(feature.getYMin(), curr.y);
			if (featHasT) feature.setTMinMax(feature.getTMin(), curr.t);
			break;
		case NEGY:
			feature.setYMinMax(curr.y, feature.getYMax());
			if (featHasT) feature.setTMinMax(curr.t, feature.getTMax());
			break;
		case POSY:
			feature.setYMinMax(feature.getYMin(), curr.y);
			if (featHasT) feature.setTMinMax(feature.getTMin(), curr.t);
			break;
		case MOVE:
			// MOVE shifts every range by the distance from the feature's getX/getY/getT position
			// to the cursor, so that position lands on the cursor. For example, X range 0 to 10
			// with getX 5 and cursor x 8 gives a shift of 3 and a new range of 3 to 13.
			double xShift = curr.x - feature.getX();
			double yShift = curr.y - feature.getY();
			double tShift = curr.t - feature.getT();
			feature.setXMinMax(feature.getXMin()+xShift, feature.getXMax()+xShift);
			feature.setYMinMax(feature.getYMin()+yShift, feature.getYMax()+yShift);
			if (featHasT) feature.setTMinMax(feature.getTMin()+tShift, feature.getTMax()+tShift);
			break;
		default:
			break;
		}
	}

	@InternalUseOnly("Public for testing purposes only")
	public static Direction directionFromHandleView( final Handle handle, final int view ) {
		boolean yxView = ResizeBox.isYXView(view);
		boolean xInverse = ResizeBox.isInverseX(view);
		boolean yInverse = ResizeBox.isInverseY(view);
		final boolean bothInverse = xInverse && yInverse;
		switch (handle) {
		case NW:
			if (yxView) {
				if (bothInverse) {
					return Direction.POSXNEGY;
				} else if (xInverse) {
					return Direction.POSXY;
				} else if (yInverse) {
					return Direction.NEGXY;
				} else {
					return Direction.NEGXPOSY;
				}
			} else {
				if (bothInverse) {
					return Direction.NEGXPOSY;
				} else if (xInverse) {
					return Direction.NEGXY;
				} else if (yInverse) {
					return Direction.POSXY;
				} else {
					return Direction.POSXNEGY;
				}
			}
		case N:
			if (yxView) {
				if (yInverse) {
					return Direction.NEGY;
				} else {
					return Direction.POSY;
				}
			} else {
				if (xInverse) {
					return Direction.NEGX;
				} else {
					return Direction.POSX;
				}
			}
		case NE:
			if (yxView) {
				if (bothInverse) {
					return Direction.NEGXY;
				} else if (xInverse) {
					return Direction.NEGXPOSY;
				} else if (yInverse) {
					return Direction.POSXNEGY;
				} else {
					return Direction.POSXY;
				}
			} else {
				if (bothInverse) {
					return Direction.NEGXY;
				} else if (xInverse) {
					return Direction.NEGXPOSY;
				} else if (yInverse) {
					return Direction.POSXNEGY;
				} else {
					return Direction.POSXY;
				}
			}
		case W:
			if (yxView) {
				if (xInverse) {
					return Direction.POSX;
				} else {
					return Direction.NEGX;
				}
			} else {
				if (yInverse) {
					return Direction.POSY;
				} else {
					return Direction.NEGY;
				}
			}
		case E:
			if (yxView) {
				if (xInverse) {
					return Direction.NEGX;
				} else {
					return Direction.POSX;
				}
			} else {
				if (yInverse) {
					return Direction.NEGY;
				} else {
					return Direction.POSY;
				}
			}
		case SW:
			if (yxView) {
				if (bothInverse) {
					return Direction.POSXY;
				} else if (xInverse) {
					return Direction.POSXNEGY;
				} else if (yInverse) {
					return Direction.NEGXPOSY;
				} else {
					return Direction.NEGXY;
				}
			} else {
				if (bothInverse) {
					return Direction.POSXY;
				} else if (xInverse) {
					return Direction.POSXNEGY;
				} else if (yInverse) {
					return Direction.NEGXPOSY;
				} else {
					return Direction.NEGXY;
				}
			}
		case S:
			if (yxView) {
				if (yInverse) {
					return Direction.POSY;
				} else {
					return Direction.NEGY;
				}
			} else {
				if (xInverse) {
					return Direction.POSX;
				} else {
					return Direction.NEGX;
				}
			}
		case SE:
			if (yxView) {
				if (bothInverse) {
					return Direction.NEGXPOSY;
				} else if (xInverse) {
					return Direction.NEGXY;
				} else if (yInverse) {
					return Direction.POSXY;
				} else {
					return Direction.POSXNEGY;
				}
			} else {
				if (bothInverse) {
					return Direction.POSXNEGY;
				} else if (xInverse) {
					return Direction.POSXY;
				} else if (yInverse) {
					return Direction.NEGXY;
				} else {
					return Direction.NEGXPOSY;
				}
			}
		case MOVE:
			return Direction.MOVE;
		case NONE:
		default:
			return Direction.NONE;
		}
	}

	/**
	 * The codes here and in isInverseY, 8 and 4, are the only ones inverted on both axes.
	 */
	static boolean isInverseX( final int view ) {
		return (view == 8 || view == 4 || view == 6 || view == 3);
	}

	static boolean isInverseY( final int view ) {
		return (view == 8 || view == 4 || view == 2 || view == 7);
	}

	/**
	 * Every code accepted by this method and by the two inversion tests is also in
	 * isSupportedView.
	 */
	static boolean isYXView( final int view ) {
		return (view == 4 || view == 2 || view == 3 || view == 1 || view == 11 || view == 14);
	}

	/**
	 * Returns -2 after a shell warning unless the view is a standard XY or LatLon view, and
	 * returns 1 once the bounds are updated.
	 */
	static int processDrag( final Feature elasticFeature, final Handle elasticHandle ) {
		MPlot MP = elasticFeature.MP;
		if ( !MP.isStandardXYView() && !MP.isLatLonView() ) {
			Shell.warning("Resizing of elastic features is only supported in standard XY and LAtLon views");
			return -2;
		}
		MBox box = MP.box;
		// The far corner (x+w, y+h) is read before the box is reformed, so that corner is taken as
		// the drag position.
		Position dragPos = MP.getPosition(box.x+box.w, box.y+box.h);
		box.reform();
		// Passing MP.view lets directionFromHandleView pick the axis and bound that elasticHandle
		// changes in this view.
		ResizeBox.updateBounds(elasticFeature, elasticHandle, dragPos, MP.view);
		return 1;
	}

	/**
	 * Ten view codes are accepted; code 5 is accepted even though none of the swap or inversion
	 * tests selects it.
	 */
	static public boolean isSupportedView( final int view ) {
		return (view == 8 || view == 4 || view == 6 || view == 2 || view == 7 || view == 3 || view == 5 || view == 1
				|| view == 11 || view == 14);
	}

}
