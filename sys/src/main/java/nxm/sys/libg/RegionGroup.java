/*
 * Sorts map points into 20-by-20-degree longitude/latitude cells, each split into an 8-by-8 grid
 * of Region objects, and draws them as single points or as numbered, colored cluster circles
 * depending on zoom. drawGrouping is the entry point: it walks the cell columns starting at the
 * view's left edge and the visible latitude rows, collects the RegionGroup at each cell from every
 * LayerT5, and hands them to drawRegionPointGroupings. That method draws points one by one, one
 * cluster for the whole cell, or semi-clusters over blocks of regions. Points enter through
 * addPoint, which also keeps a bounding box and its center, and removePoint finds the same region
 * by recomputing indexes from the point's position.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.lib.Midas;

public class RegionGroup {

	/**
	 * A cell spans 20 degrees each way, and its 8 regions per side are 2.5 degrees each (xRange,
	 * yRange).
	 */
	static final int LON_GRID_SIZE = 20;
	static final int LAT_GRID_SIZE = 20;
	static final int REGION_GRID_COUNT = 8;

	static final double MAX_ZOOM_PERCENT = 0.005;
	static final int MAX_ZOOM_LEVEL = 5;
	/**
	 * A zoom level doubles as the step in region indexes for one semi-cluster block, and level
	 * times its factor is always 8: level 1 gives 8 blocks of one region per side, level 2 gives 4
	 * blocks of two, level 4 gives 2 blocks of four.
	 */
	static final int THIRD_ZOOM_LEVEL = 1;
	static final int SECOND_ZOOM_LEVEL = 2;
	static final int FIRST_ZOOM_LEVEL = 4;

	static final int MAX_ZOOM_FACTOR = 1;
	static final int THIRD_ZOOM_FACTOR = 8;
	static final int SECOND_ZOOM_FACTOR = 4;
	static final int FIRST_ZOOM_FACTOR = 2;

	/**
	 * Percent thresholds used by getZoomLevel to choose a level.
	 */
	static final int ZOOM_PERCENT_FIRST = 3;
	static final int ZOOM_PERCENT_SECOND = 10;
	static final int ZOOM_PERCENT_THIRD = 20;
	static final int ZOOM_PERCENT_MAX = 75;

	private static final double Y_SHIFT_FACTOR = 0.1;
	private static final Color AQUABLUE = new Color(0, 255, 255, 125);
	private static final Color YELLOW = new Color(255, 255, 0, 125);
	private static final Color RED = new Color (255, 0, 0, 125);
	private static final Color PINK = new Color(255, 192, 203, 125);
	Point3D topRight, topLeft;
	/**
	 * Indexed [column][row] with row 0 at the north edge; entries are created lazily, so null
	 * means an empty region.
	 */
	Region[][] regions = new Region[REGION_GRID_COUNT][REGION_GRID_COUNT];
	double x1, y1; // long lat bottom left
	double xRange = (double) LON_GRID_SIZE / REGION_GRID_COUNT; // region grid size for long
	double yRange = (double) LAT_GRID_SIZE / REGION_GRID_COUNT; // region grid size for lat
	/**
	 * The opposite extremes let the first added point set both the minimum and the maximum.
	 */
	double minX = Double.MAX_VALUE;
	double maxX = -Double.MAX_VALUE;
	double minY = Double.MAX_VALUE;
	double maxY = -Double.MAX_VALUE;
	/**
	 * Midpoint of the bounding box of all points added so far; it is not updated on removal.
	 */
	Point3D center;

	MPlot MP;
	private LayerT5 layer;

	/**
	 * The group indexes pick the cell: x index 3 puts its west edge 60 degrees east of
	 * MPlot.LONGITUDE_DEFAULT_MIN.
	 */
	public RegionGroup(int indexOfGroupX, int indexOfGroupY, LayerT5 layer) {
		this.layer = layer;
		double xVal = indexOfGroupX * LON_GRID_SIZE + MPlot.LONGITUDE_DEFAULT_MIN;
		double yVal = indexOfGroupY * LAT_GRID_SIZE + MPlot.LATITUDE_DEFAULT_MIN;

		topLeft = new Point3D(layer);
		// setPos takes latitude before longitude, so the two corners sit on the cell's north edge.
		topLeft.setPos(0, yVal+LAT_GRID_SIZE, xVal);
		topLeft.prep(false);
		topRight = new Point3D(layer);
		topRight.setPos(0, yVal+LAT_GRID_SIZE, xVal+LON_GRID_SIZE);
		topRight.prep(false);
		this.center = new Point3D(layer);

		x1 = xVal;
		y1 = yVal;
		this.MP = layer.getMPlot();
	}

	/**
	 * Widens the bounding box and recenters before storing, then returns whatever the target
	 * Region's addPoint returns.
	 */
	public int addPoint(Point3D point) {
		int[] indexes = getIndexes(point);
		int xIndex = indexes[0];
		int yIndex = indexes[1];

		if(point.getPosLon() > maxX) {
			maxX = point.getPosLon();
		}
		if(point.getPosLon() < minX) {
			minX = point.getPosLon();
		}
		if(point.getPosLat() > maxY) {
			maxY = point.getPosLat();
		}
		if(point.getPosLat() < minY) {
			minY = point.getPosLat();
		}

		double centerX = (maxX+minX)/2;
		double centerY = (maxY+minY)/2;

		center.setPos(0, centerY, centerX);

		if (regions[xIndex][yIndex] == null) {
			Region region = new Region();
			regions[xIndex][yIndex] = region;
		}
		return regions[xIndex][yIndex].addPoint(point);
	}

	public int getNumPtsInRegionGroup() {
		int size = 0;
		for(int i = 0; i < REGION_GRID_COUNT; ++i) {
			for(int j = 0; j < REGION_GRID_COUNT; ++j) {
				if(regions[i][j] != null) {
					size += regions[i][j].getNumPtsInRegion();
				}
			}
		}
		return size;
	}

	//TODO add error checking arrayOutOfBounds
	private int[] getIndexes(Point3D point) {
		// Finds the first column whose east edge lies past x, then does the same for rows from the
		// south edge.
		double x = point.getPosLon();
		double y = point.getPosLat();
		int xIndex = 1;
		int yIndex = 1;

		// With x1 = -180 and x = -175, edges -177.5 and -175 are not past x, -172.5 is, so the
		// column is 2; the interval is half-open.
		for (; xIndex <= REGION_GRID_COUNT; xIndex++) {
			double maxXVal = x1 + (xIndex) * xRange;
			if (x < maxXVal) {
				xIndex--;
				break;
			}
		}
		for (; yIndex <= REGION_GRID_COUNT; yIndex++) {
			double maxYVal = y1 + (yIndex) * yRange;
			if (y < maxYVal) {
				yIndex--;
				break;
			}
		}

		// Flips rows so index 0 is northmost: south row 0 becomes 7.
		yIndex = REGION_GRID_COUNT - yIndex - 1;

		// A point at or past the east edge leaves the loop at 9 and is clamped to 7; a point past
		// the north edge gives 8-9-1 = -2 and is clamped to 0.
		xIndex = Math.min(xIndex, 7);
		yIndex = Math.max(yIndex, 0);

		return new int[]{xIndex, yIndex};
	}

	/**
	 * Relies on the point's position mapping to the same region as when it was added, and on its
	 * stored indexInRegion.
	 */
	public void removePoint(Point3D point) {
		int[] indexes = getIndexes(point);
		int indexX = indexes[0];
		int indexY = indexes[1];

		Region region = regions[indexX][indexY];
		if (region == null) {
			return;
		}
		region.removePoint(point.indexInRegion);
	}

	/**
	 * For each block of zoomLevel by zoomLevel regions, counts the non-null points and records the
	 * total under the block's column.
	 */
	private int[] getRegionPointCountByZoomlevel(int zoomLevel) {
		int zoomFactor = MAX_ZOOM_FACTOR;
		int regionPointCount = MAX_ZOOM_FACTOR;

		if (zoomLevel == THIRD_ZOOM_LEVEL) {
			regionPointCount = 16;
			zoomFactor = THIRD_ZOOM_FACTOR;
		} else if (zoomLevel == SECOND_ZOOM_LEVEL) {
			regionPointCount = 8;
			zoomFactor = SECOND_ZOOM_FACTOR;
		} else if (zoomLevel == FIRST_ZOOM_LEVEL) {
			regionPointCount = 4;
			zoomFactor = FIRST_ZOOM_FACTOR;
		}
		int[] sizes = new int[regionPointCount];
		double xRange = (double) LON_GRID_SIZE / zoomFactor;
		double yRange = (double) LAT_GRID_SIZE / zoomFactor;

		for(int i = 0; i < regions.length; i += zoomLevel) {
			for(int j = 0; j < regions[i].length; j += zoomLevel) {

				MP.gc.setFont(layer.getNumberFontSmall());

				double x = topLeft.posLon + (i / zoomLevel) * xRange;
				double y = topLeft.posLat - (j / zoomLevel) * yRange;
				Point3D topLeftTemp = new Point3D(layer);
				topLeftTemp.setPos(0, y, x);
				topLeftTemp.prep(false);
				Point3D topRightTemp = new Point3D(layer);
				topRightTemp.setPos(0, y, x + xRange);
				List<Point3D> pointsToDraw = new ArrayList<>();
				int size = 0;

				for(int i2 = i; i2 < i + zoomLevel; i2++) {
					for(int j2 = j; j2 < j + zoomLevel; j2++) {
						if (regions[i2][j2] != null){
							Region region = regions[i2][j2];
							for(int k = 0; k < region.getNumPointsInRegion(); ++k) {
								Point3D pointToDraw = region.points[k];
								if(pointToDraw != null) {
									// Adds while the list holds at most minimumClusterSize
									// entries, so it stops at minimumClusterSize + 1.
									if (pointsToDraw.size() <= layer.minimumClusterSize) {
										pointsToDraw.add(pointToDraw);
									}
									size++;
								}
							}
						}
					}
				}
				sizes[i / zoomLevel] = size;
			}
		}
		return sizes;
	}

	/**
	 * Gets the groups that share one cell across layers; the first group's corners, layer and plot
	 * stand for all of them.
	 */
	static void drawRegionPointGroupings(int zoomLevel, Line lin, List<RegionGroup> regionGroups, int xIndex, int yIndex, MPlot MP) {
		Pix pix = new Pix(2, 0);

		if (regionGroups.size() == 0){
			return;
		}

		Point3D topLeft = regionGroups.get(0).topLeft;
		Point3D topRight = regionGroups.get(0).topRight;
		LayerT5 layer = regionGroups.get(0).layer;

		// Converts the cell's top corners to pixels, and their x distance becomes the cluster
		// diameter.
		MP.viewer.rwc2pix(new double[] {topLeft.getPosLon(),topLeft.getPosLat(),topRight.getPosLon(),topRight.getPosLat()}, 0, 2, 2, pix);

		// Skips only when both corners are off the same side horizontally; vertical visibility
		// comes from the row range chosen in drawGrouping.
		if (pix.x[0] < MP.ix1 && pix.x[1] < MP.ix1 || pix.x[0] > MP.ix2 && pix.x[1] > MP.ix2) {
			return; // not on screen
		}

		int diameter = Math.abs(pix.x[0] - pix.x[1]);

		//TODO figure out how to get count without running through and counting the points
		int regionPointCount = 0;
		for (RegionGroup cg : regionGroups) {
			regionPointCount += cg.getNumPtsInRegionGroup();
		}

		topLeft.prep(false);
		topRight.prep(false);

		// A small total is drawn as raw points even when zoomed out.
		if (regionPointCount <= layer.minimumClusterSize) {
			drawPointsNonGrouped(lin, regionGroups);
			return;
		}

		// Level 0 comes from getZoomLevel for zoom of 75 percent or more and draws a single circle
		// for the whole cell.
		if (zoomLevel == 0) {
			drawCluster(diameter, regionPointCount, topLeft._ixPos, topLeft._iyPos, MP, layer);
		} else {
			drawSemiClusters(lin, zoomLevel, diameter, regionGroups, MP, layer, topLeft);
		}
	}

	/**
	 * The circle is drawn from its top-left pixel, and the count is written in black near its
	 * middle; the color is restored, but the font is left for the caller to reset.
	 */
	static void drawCluster(int diameter, int size, int ixPos, int iyPos, MPlot MP, LayerT5 layer) {
		Color currentColor = MP.gc.getColor();
		MP.gc.setColor(getRegionCircleColor(size));
		int numShift = setFontAndGetNumShift(diameter, size, MP, layer);
		// Pushes the text baseline below the circle's midline by a tenth of the diameter.
		int yShift = (int) (diameter * Y_SHIFT_FACTOR);
		MP.gc.fillOval(ixPos, iyPos, diameter, diameter);
		MP.gc.setColor(Color.BLACK);
		MP.gc.drawString(size + "", ixPos + numShift, iyPos + (diameter / 2) + yShift);
		MP.gc.setColor(currentColor);
	}

	/**
	 * Visits each region position and draws that region from every layer's group in turn.
	 */
	static void drawPointsNonGrouped(Line lin, List<RegionGroup> regionGroups) {
		for (int i = 0; i < REGION_GRID_COUNT; ++i) {
			for(int j = 0; j < REGION_GRID_COUNT; ++j) {
				for (RegionGroup cg : regionGroups) {
					if (cg.regions[i][j] != null) {
						cg.regions[i][j].drawAllPoints(lin);
					}
				}
			}
		}
	}

	/**
	 * Shrinks the circle and the degree span to one block, then visits each block's top-left
	 * region index.
	 */
	private static void drawSemiClusters(Line lin, int zoomLevel, int diameter, List<RegionGroup> regionGroups, MPlot MP, LayerT5 layer, Point3D topLeft) {
		int zoomFactor = 1;

		if (zoomLevel == THIRD_ZOOM_LEVEL) {
			zoomFactor = THIRD_ZOOM_FACTOR;
		} else if (zoomLevel == SECOND_ZOOM_LEVEL) {
			zoomFactor = SECOND_ZOOM_FACTOR;
		} else if (zoomLevel == FIRST_ZOOM_LEVEL) {
			zoomFactor = FIRST_ZOOM_FACTOR;
		}

		// With level 2, factor 4: a 200-pixel cell gives 50-pixel circles and 5-degree blocks.
		diameter = diameter / zoomFactor;
		double gridRange = (double) LON_GRID_SIZE / zoomFactor;

		for (int i = 0; i < REGION_GRID_COUNT; i += zoomLevel) {
			for (int j = 0; j < REGION_GRID_COUNT; j += zoomLevel) {
				drawSemiClusters(lin, zoomLevel, i, j, diameter, gridRange, MP, layer, topLeft, regionGroups);
			}
		}
	}

	/**
	 * regionDimension is the block width in regions, and dividing an index by it gives the block's
	 * column or row.
	 */
	static void drawSemiClusters(Line lin, int regionDimension, int xIndexInRegion, int yIndexInRegion, int diameter, double gridRange, MPlot MP, LayerT5 layer, Point3D topLeft, List<RegionGroup> regionGroups) {
		List<Region> regionsInSemiRegionGrouping = new ArrayList<>();
		// Latitude falls as the row index grows, matching row 0 at the north edge.
		double x = topLeft.posLon + (xIndexInRegion / regionDimension) * gridRange;
		double y = topLeft.posLat - (yIndexInRegion / regionDimension) * gridRange;

		Point3D topLeftTemp = new Point3D(layer);
		topLeftTemp.setPos(0, y, x);
		topLeftTemp.prep(false);
		Point3D topRightTemp = new Point3D(layer);
		topRightTemp.setPos(0, y, x + gridRange);

		// Also fills regionsInSemiRegionGrouping so that a small block can be drawn point by
		// point.
		int size = getSizeOfSemiRegionGrouping(regionDimension, xIndexInRegion, yIndexInRegion, regionsInSemiRegionGrouping, regionGroups);

		if (size == 0) {
			return;
		}
		// Small blocks show their points instead of a circle, and empty blocks draw nothing.
		if (size <= layer.minimumClusterSize) {
			drawAllPointsInRegions(regionsInSemiRegionGrouping, lin);
			return;
		}

		drawCluster(diameter, size, topLeftTemp._ixPos, topLeftTemp._iyPos, MP, layer);
	}

	/**
	 * Sums point counts over the block in every layer, adding each non-null region to the caller's
	 * list as an output.
	 */
	static int getSizeOfSemiRegionGrouping(int regionDimension, int xIndexInRegion, int yIndexInRegion, List<Region> regionsInSemiRegionGrouping, List<RegionGroup> regionGroups) {
		int size = 0;
		int endXIndex = xIndexInRegion + regionDimension;
		int endYIndex = yIndexInRegion + regionDimension;

		for (int xIndexInSemiRegion = xIndexInRegion; xIndexInSemiRegion < endXIndex; xIndexInSemiRegion++) {
			for (int yIndexInSemiRegion = yIndexInRegion; yIndexInSemiRegion < endYIndex; yIndexInSemiRegion++) {
				for (RegionGroup regionGroup : regionGroups) {
					Region region = regionGroup.regions[xIndexInSemiRegion][yIndexInSemiRegion];
					if (region != null) {
						regionsInSemiRegionGrouping.add(region);
						size += region.getNumPtsInRegion();
					}
				}
			}
		}
		return size;
	}

	static void drawAllPointsInRegions(List<Region> regionsInSemiRegion, Line lin) {
		for(Region region : regionsInSemiRegion) {
			region.drawAllPoints(lin);
		}
	}

	/**
	 * The four lower bands are translucent (alpha 125), and 10000 or more gets an opaque color.
	 */
	private static Color getRegionCircleColor(int size){
		if(size < 10) {
			return AQUABLUE;
		} else if(size < 100) {
			return YELLOW;
		} else if(size < 1000) {
			return RED;
		} else if(size < 10000) {
			return PINK;
		} else {
			return new Color(127, 0, 255);
		}
	}

	//TODO account for images bigger than screen
	int countPointsInRange(double x1, double x2, double y1, double y2) {
		// Delegates the range test to each non-null region and adds up the results.
		int pointCount = 0;
		for (int i = 0; i < regions.length; i++) {
			for (int j = 0; j < regions[i].length; j++) {
				Region region = regions[i][j];
				if (region != null) {
					pointCount += region.countPointsInRange(x1, x2, y1, y2);
				}
			}
		}
		return pointCount;
	}

	/**
	 * Shifts longitude to start at 0 and divides by the cell width: -175 gives 5/20, which
	 * truncates to 0; the result is clamped to valid columns.
	 */
	static int getXIndex(double val){
		val += 180;
		int index = (int)(val / LON_GRID_SIZE);
		index = Math.min(Math.max(index, 0), MPlot.LONGITUDE_RANGE / LON_GRID_SIZE - 1);
		return index;
	}

	/**
	 * Same as getXIndex, for latitude shifted by 90.
	 */
	static int getYIndex(double val){
		val += 90;
		int index = (int)(val / LAT_GRID_SIZE);
		index = Math.min(Math.max(index, 0), MPlot.LATITUDE_RANGE / LAT_GRID_SIZE - 1);
		return index;
	}

	/**
	 * Larger counts have more digits, so they get a bigger font and a smaller left offset:
	 * diameter 40 and count 500 give an offset of 12.
	 */
	static int setFontAndGetNumShift(int diameter, int size, MPlot MP, LayerT5 layer) {
		int numShift = (int) (diameter * 0.45);

		if (size < 100) {
			MP.gc.setFont(layer.getNumberFontSmall());
		} else if (size < 1000) {
			MP.gc.setFont(layer.getNumberFontMedium());
			numShift = (int) (diameter * 0.3);
		} else {
			MP.gc.setFont(layer.getNumberFontLarge());
			numShift = (int) (diameter * 0.2);
		}
		return numShift;
	}

	/**
	 * Scales the fraction to percent: 0.15 becomes 15, which is under 20 but not under 10, so the
	 * level is 2; anything of 75 or more stays 0.
	 */
	static int getZoomLevel(double zoom) {
		zoom = zoom * 100;
		int zoomLevel = 0;
		if (zoom < ZOOM_PERCENT_FIRST) {
			zoomLevel = MAX_ZOOM_LEVEL;
		} else if (zoom < ZOOM_PERCENT_SECOND) {
			zoomLevel = THIRD_ZOOM_LEVEL;
		} else if (zoom < ZOOM_PERCENT_THIRD) {
			zoomLevel = SECOND_ZOOM_LEVEL;
		} else if (zoom < ZOOM_PERCENT_MAX) {
			zoomLevel = FIRST_ZOOM_LEVEL;
		}
		return zoomLevel;
	}

	static void drawGrouping(Line lin, int zoomLevel, List<LayerT5> layers, MPlot MP) {
		if (MP == null) {
			return;
		}
		// Level 5 (below 3 percent) skips grouping and draws every layer in full.
		if (zoomLevel >= MAX_ZOOM_LEVEL) {
			Midas.log("Warning, drawing region grouping when zoomed in to far, running full draw on all LayerT5s", 1);
			for (LayerT5 layer : layers) {
				layer.draw(0);
			}
			return;
		}
		Color currentColor = MP.gc.getColor();
		Font currentFont = MP.gc.getFont();

		int numX = MPlot.LONGITUDE_RANGE/LON_GRID_SIZE;
		// The modulo keeps the start column inside the grid before the loop wraps around.
		int xMinIndex = Math.max(getXIndex(MP.rx1), 0) % numX;
		int yMinIndex = Math.max(getYIndex(MP.ry1), 0);
		int yMaxIndex = Math.min(getYIndex(MP.ry2), MPlot.LATITUDE_RANGE / LAT_GRID_SIZE - 1);

		// Visits all numX columns exactly once, starting at xMinIndex and wrapping past the last
		// column to 0.
		for(int i = xMinIndex, k = 0; k <numX; i = (i+1) % numX, k++) {
			drawXRegionPointGroupings(lin, zoomLevel, layers, MP, i, yMinIndex, yMaxIndex, currentColor, currentFont);
		}
	}

	/**
	 * Draws one column of cells for the visible rows, merging the group each layer holds at
	 * [i][j].
	 */
	private static void drawXRegionPointGroupings(Line lin, int zoomLevel, List<LayerT5> layers, MPlot MP, int i, int yMinIndex, int yMaxIndex, Color currentColor, Font currentFont) {
		for(int j = yMinIndex; j <= yMaxIndex; j++) {
			List<RegionGroup> regionGroups = new ArrayList<>();
			for (LayerT5 t5 : layers) {
				RegionGroup regionGroup = t5.regionGroups[i][j];
				if (regionGroup != null) {
					regionGroups.add(regionGroup);
				}
			}
			drawRegionPointGroupings(zoomLevel, lin, regionGroups, i, j, MP);
			// drawCluster changes the font and drawing points may change the color, so both are
			// reset after each cell.
			MP.gc.setColor(currentColor);
			MP.gc.setFont(currentFont);
		}
	}
}
