/*
 * Collects points in four parallel lists (x pixel, y pixel, intersect location, original index),
 * so entry i in each list describes the same point. Points are read back by index, as lists, or as
 * new int arrays.
 */
package nxm.sys.libg;

import java.util.ArrayList;

public class VisibleLinePixSet {
	
	private ArrayList<Integer> xPixels;
	private ArrayList<Integer> yPixels;
	private ArrayList<IntersectingLine.IntersectLocation> locations;
	private ArrayList<Integer> originalIndices;
	
	public VisibleLinePixSet() {
		xPixels = new ArrayList<Integer>();
		yPixels = new ArrayList<Integer>();
		
		locations = new ArrayList<IntersectingLine.IntersectLocation>();
		originalIndices = new ArrayList<Integer>();
	}
	
	/**
	 * Appends to all four lists together; keeping them the same length is what lets one index
	 * address a point across them.
	 */
	public void addVisiblePix(int xPix, int yPix, IntersectingLine.IntersectLocation pixLocation, int originalIndex) {
		xPixels.add(Integer.valueOf(xPix));
		yPixels.add(Integer.valueOf(yPix));
		locations.add(pixLocation);
		originalIndices.add(originalIndex);
	}
	
	/**
	 * Returns the live list, not a copy, so adding or removing through it puts x out of step with
	 * the other lists; the same holds for getYPixels.
	 */
	public ArrayList<Integer> getXPixels() {
		return xPixels;
	}

	public int[] getXPixelsAsArray() {
		return arrayListIntegerToIntArray(xPixels);
	}

	public int getXPixel(int index) {
		return xPixels.get(index).intValue();
	}
	
	public ArrayList<Integer> getYPixels() {
		return yPixels;
	}
	
	public int[] getYPixelsAsArray() {
		return arrayListIntegerToIntArray(yPixels);
	}

	public int getYPixel(int index) {
		return yPixels.get(index).intValue();
	}
	
	/**
	 * Unboxes each element into a new array, so later additions to the list do not appear in it;
	 * an empty list gives a zero-length array.
	 */
	private int[] arrayListIntegerToIntArray(ArrayList<Integer> integerArrayList) {
		int[] intArray = new int[integerArrayList.size()];
		for (int i = 0; i < intArray.length; ++i) {
			intArray[i] = integerArrayList.get(i).intValue();
		}
		return intArray;
	}

	
}
