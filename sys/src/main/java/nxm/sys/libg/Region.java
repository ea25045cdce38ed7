package nxm.sys.libg;

import java.util.Stack;

public class Region
{
	/**
	 * Starts with 50 slots and doubles only when full and no removed slot is free.
	 */
	Point3D points[] = new Point3D[50];
	private Stack<Integer> pointsRemoved = new Stack<Integer>();
	/**
	 * Counts slots ever filled, not live points. Removed slots stay counted until reused.
	 */
	private int numPointsInRegion = 0;
	
	double minX = Double.MAX_VALUE;
	double maxX = -Double.MAX_VALUE;
	double minY = Double.MAX_VALUE;
	double maxY = -Double.MAX_VALUE;
		
	public int addPoint (Point3D point)
	{
		// Bounds only grow; removing a point never shrinks them.
		if (point.getPosLon() > maxX) maxX = point.getPosLon();
		if (point.getPosLon() < minX) minX = point.getPosLon();
		if (point.getPosLat() > maxY) maxY = point.getPosLat();
		if (point.getPosLat() < minY) minY = point.getPosLat();
		
		int index = numPointsInRegion;
		// Keep track of whether we got the index from pointsRemoved, because in that case we don't increment the size
		boolean grabbedIndexFromPointsRemoved = false;
		// Freed slots are reused only once the array is full. With 50 slots and 10 points,
		// removing index 3 and adding again fills index 10.
		if (points.length <= numPointsInRegion)
		{
			if (pointsRemoved.size() > 0)
			{
				index = pointsRemoved.pop();
				grabbedIndexFromPointsRemoved = true;
			}
			else
			{
				Point3D[] tmp = new Point3D[2*points.length];
				System.arraycopy(points, 0, tmp, 0, points.length);
				points = tmp;
			}

		}
		points[index] = point;
		
		if (!grabbedIndexFromPointsRemoved)
		{
			numPointsInRegion++;
		}
		return index;
	}
	
	/**
	 * Removes the point at the given index by setting that index in the points array to be null,
	 * and putting that index on the pointsRemoved stack so it can be used again.
	 * If you call this on a removed point, it won't do anything.
	 */
	public void removePoint (int index)
	{
		if (index >= points.length) return;				// If it's not in the array, skip it
		if (points[index] == null) return;				// If it's been removed, skip it
		points[index] = null;
		pointsRemoved.add(index);
		return;
	}
	
	
	public int getNumPtsInRegion()
	{
		return getNumPointsInRegion();
	}
	
	/* Count how many Points are within the specified range
	 *
	 * @param x1, x2 The left and right edges of the range
	 * @param y1, y2 The top and bottom edges of the range
	 * @return the number of points in the area given
	 */
	int countPointsInRange (double x1, double x2, double y1, double y2)
	{
		int pointCount = 0;
		// Scans up to the last filled slot, skipping removed (null) ones.
		for (int i = 0; i < numPointsInRegion; i++)
		{
			Point3D point = points[i];
			if (point != null && x1 <= point.getPosLon() && x2 >= point.getPosLon() && y1 <= point.getPosLat() && y2 >= point.getPosLat())
			{
				pointCount++;
			}
		}
		return pointCount;
	}
	
	
	/**
	 * Call this when user wants to know how many points are in the region.
	 * Using this so that numPointsInRegion maintains as size.
	 */
	public int getNumPointsInRegion()
	{
		// Live count: 12 slots filled with 2 removed gives 10.
		return numPointsInRegion-pointsRemoved.size();
	}
		
	void drawAllPoints (Line lin)
	{
		// draw every point in this region using the given line
		for (int k = 0; k < numPointsInRegion; k++)
		{
			if (points[k] != null)
				points[k].layer.drawPoint(lin, points[k], null, 255);
		}
	}
	
}
