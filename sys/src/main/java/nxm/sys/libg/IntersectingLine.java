/*
 * Pairs a line segment with an IntersectLocation for each of its two ends, telling whether that
 * end lies inside a region or on one of its four borders. Both constructors store the same
 * two-element array, and toString prints the end coordinates with those locations.
 */
package nxm.sys.libg;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly
public class IntersectingLine {
  Line2D.Double line;
  /**
   * Element 0 describes the end (x1,y1) and element 1 the end (x2,y2), in constructor order.
   */
  IntersectLocation[] locations;

  @InternalUseOnly
  public enum IntersectLocation {
    ENCLOSED, X1_BORDER, X2_BORDER, Y1_BORDER, Y2_BORDER
  }

  @InternalUseOnly
  public enum Corner {
    X1_Y1_CORNER, X1_Y2_CORNER, X2_Y1_CORNER, X2_Y2_CORNER
  }

  IntersectingLine(Line2D.Double line, IntersectLocation intersectLoc1, IntersectLocation intersectLoc2) {
    this.line = line;
    locations = new IntersectLocation[]{intersectLoc1, intersectLoc2};
  }

  IntersectingLine(Point2D.Double point1,
                   IntersectLocation intersectLoc1,
                   Point2D.Double point2,
                   IntersectLocation intersectLoc2) {
    line = new Line2D.Double(point1, point2);
    locations = new IntersectLocation[]{intersectLoc1, intersectLoc2};
  }

  Line2D.Double getLine() {
    return line;
  }

  IntersectLocation[] getLocations() {
    return locations;
  }

  @Override
  public String toString() {
    return "IntersectingLine line (" + line.x1 + "," + line.y1 + ") to (" + line.x2 + "," + line.y2 + ") locations:" + Arrays.toString(locations);
  }
}
