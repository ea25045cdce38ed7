/*
 * Clips a polygon, given as parallel x and y arrays with an offset and point count, to a
 * rectangular view box and turns the clipped pieces into closed outlines.
 * polygonRectangleIntersect passes each edge to adjustToVisibleLine, which finds exact border
 * crossings with getIntersectionBD, and groups consecutive visible points into LineSegmentGroups
 * tagged with the borders they entered and left through. connectTheDots takes such a run of points
 * with its entry and exit borders and closes it into a polygon. It tests a view-box corner with
 * insidePolygon and picks the box corners to append with the two getCornersNeeded helpers. Those
 * corners, and the box allOrNone returns, are pushed outward by viewBoxMargin, a static value
 * shared by every caller and changed only through setViewBoxMargin.
 */
package nxm.sys.libg;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Position;
import nxm.sys.libg.IntersectingLine.Corner;
import nxm.sys.libg.IntersectingLine.IntersectLocation;
import nxm.sys.libm.Tolerance;

public class GeometricUtil
{
    /**
     * Public and not final; viewBoxMargin copies it once when the class initializes, so assigning
     * this field later does not change the margin in use.
     */
    @InternalUseOnly public static int DEFAULT_MARGIN = 10;

    /**
     * Distance, in the same units as the coordinates, by which added view-box corners are pushed
     * outside the box; with a margin of 10 and a box whose minimum x is 0, corner x values become
     * -10. Static, so a change through setViewBoxMargin applies to every caller.
     */
    private static int viewBoxMargin = DEFAULT_MARGIN;


    /**
     * Every member of the class is static, so an instance holds no state.
     */
    @Deprecated
    public GeometricUtil() {
    }

    /*
    Clips a polygon to a rectangle.  Polygons that are completely inside or
    completely outside the rectangle are handled, as well as polygons that
    cross the rectangle in spots.

    Start by checking for possible overlap using the bounding box of the polygon.
    If the bounding box overlaps, walk the segments of the polygon and keep
    only the parts that lie in the rectangle.  Each run of visible points
    becomes one LineSegmentGroup, together with the borders it entered and
    exited through.
    */
    @InternalUseOnly
    public static LineSegmentGroup[] polygonRectangleIntersect
    (double[] polyXCoords, double[] polyYCoords, int npts, int off, Rectangle2D.Double rectangle)
    {
        // Stays null and is returned as is when the polygon's bounding box misses the rectangle.
        LineSegmentGroup[] intersectShapes = null;
        /** The bounding box of {@code polyXCoords[]} and {@code polyYCoords[]}. */
        Rectangle2D.Double polygonBoundingBox = calculateBounds(polyXCoords, polyYCoords, npts, off);

        // Rectangle2D.intersects reports false when either rectangle has zero or negative width or
        // height, so a range with no points, whose bounds come out negative, also returns null
        // here.
        boolean potentialOverlap = polygonBoundingBox.intersects(rectangle);
        if (!potentialOverlap) {
            return intersectShapes;
        }

        // A lone point inside the rectangle becomes one group holding that point truncated to int,
        // entered and left as ENCLOSED.
        if (npts==1 && rectangle.contains(polyXCoords[off],polyYCoords[off])) {
            return new LineSegmentGroup[]
                    {
                            new LineSegmentGroup
                                    (
                                            new int[] { (int)polyXCoords[off]},
                                            new int[] { (int)polyYCoords[off]},
                                            IntersectLocation.ENCLOSED,
                                            IntersectLocation.ENCLOSED
                                    )
                    };
        }


        // One inner list per group; lineSegmentGrp is the index of the group being filled, and
        // entries and exits are appended in group order so that index k of each belongs to group
        // k.
        ArrayList<ArrayList<Integer>> xPixels = new ArrayList<ArrayList<Integer>>();
        ArrayList<ArrayList<Integer>> yPixels = new ArrayList<ArrayList<Integer>>();

        ArrayList<IntersectLocation> entries = new ArrayList<IntersectLocation>();
        ArrayList<IntersectLocation> exits = new ArrayList<IntersectLocation>();

        IntersectingLine visibleSegment = null;
        Line2D.Double originalSegment = null;
        int lineSegmentGrp = 0;
        // Last usable index, clamped to the shorter array; for off 0 and npts 6 it is 5. lastIndex
        // is where the main loop stops, and the wrap-around pass lowers it so trailing points
        // already taken are not visited again.
        int maxIndex = Math.min(off+npts, Math.min(polyXCoords.length, polyYCoords.length)) - 1;
        int lastIndex = maxIndex;
        boolean startNewSegmentGroup = true;
        int x2LastVisSegment = 0;
        int y2LastVisSegment = 0;
        boolean haveLastVisSegment = false;
        boolean lastPointWasEnclosed = false;
        Point2D.Double visibleBoxMinXY = new Point2D.Double(rectangle.getX(),rectangle.getY());
        Point2D.Double visibleBoxMaxXY = new Point2D.Double
                (rectangle.getX() + rectangle.width, rectangle.getY()+rectangle.getHeight());

        // If the polygon starts inside the rectangle, first collect the visible
        //  points at its end, so that they join the first group and the main
        //  loop does not have to deal with the wrap-around.
        if (rectangle.contains(polyXCoords[off],polyYCoords[off]))
        {   xPixels.add(new ArrayList<Integer>());
            // Group 0 is opened here and startNewSegmentGroup is cleared, so the main loop keeps
            // appending the leading visible points to this same group after the trailing ones.
            yPixels.add(new ArrayList<Integer>());
            startNewSegmentGroup = false;
            lastPointWasEnclosed = true;

            // A closed polygon repeats its first point at the end.
            if (Tolerance.equalsWithTolerance(polyXCoords[off], polyXCoords[lastIndex], 1e-15)
                    && Tolerance.equalsWithTolerance(polyYCoords[off], polyYCoords[lastIndex], 1e-15)) {
                // Drops the repeated closing vertex so the first point is not added twice, once at
                // each end of the group.
                lastIndex--;
            }

            // Walks backwards from the end, inserting each inside point at the front so the group
            // keeps forward order; with points 0 to 5 where 4 and 5 are inside and 3 is outside,
            // the group becomes [p4, p5] and lastIndex stops at 3.
            for (;  rectangle.contains(polyXCoords[lastIndex], polyYCoords[lastIndex]) && lastIndex>off; --lastIndex)
            {
                xPixels.get(lineSegmentGrp).add(0, (int) polyXCoords[lastIndex]);
                yPixels.get(lineSegmentGrp).add(0, (int) polyYCoords[lastIndex]);
            }
            // The backward walk stopped on an outside vertex, so the edge from it toward the next
            // vertex enters the box; its clipped start point goes to the front of group 0 and its
            // border becomes the first entry. When every vertex is inside, the walk ends at off
            // and no entry is recorded.
            if (lastIndex>off)
            {
                // lastIndex still equal to maxIndex means no trailing point was taken, so the
                // entering edge is the closing edge from maxIndex back to off.
                if (lastIndex == maxIndex) {
                    originalSegment = new Line2D.Double(polyXCoords[maxIndex], polyYCoords[maxIndex], polyXCoords[off], polyYCoords[off]);
                } else {
                    originalSegment = new Line2D.Double(polyXCoords[lastIndex], polyYCoords[lastIndex], polyXCoords[lastIndex + 1], polyYCoords[lastIndex + 1]);
                }
                visibleSegment = adjustToVisibleLine
                        (originalSegment, visibleBoxMinXY, visibleBoxMaxXY);
                xPixels.get(lineSegmentGrp).add(0, (int) visibleSegment.line.x1);
                yPixels.get(lineSegmentGrp).add(0, (int) visibleSegment.line.y1);
                entries.add(visibleSegment.locations[0]);
            }   // End if we have a visible wrap-around segment
        }   // Is 1st point (of input polygon) visible?

        // Each edge i to i+1 up to lastIndex is clipped in turn; edges already covered by the
        // wrap-around pass are excluded by the lowered lastIndex.
        for (int i=off;  i<lastIndex;  ++i)
        {
            originalSegment = new Line2D.Double(polyXCoords[i], polyYCoords[i], polyXCoords[i+1], polyYCoords[i+1]);
            visibleSegment = adjustToVisibleLine
                    (originalSegment, visibleBoxMinXY, visibleBoxMaxXY);

            // Only the clipped start of each visible edge is added; its end is held aside and
            // appended only when the edge leaves the box, since otherwise the next edge's start
            // supplies the same point.
            if (visibleSegment != null) {
                if (startNewSegmentGroup)
                {   xPixels.add(new ArrayList<Integer>());
                    yPixels.add(new ArrayList<Integer>());
                    entries.add(visibleSegment.locations[0]);
                    startNewSegmentGroup = false;
                }
                xPixels.get(lineSegmentGrp).add((int) visibleSegment.line.x1);
                yPixels.get(lineSegmentGrp).add((int) visibleSegment.line.y1);
                x2LastVisSegment = (int)visibleSegment.line.x2;
                y2LastVisSegment = (int)visibleSegment.line.y2;
                haveLastVisSegment = true;
                // Updated only by visible edges, so an invisible edge leaves the previous value in
                // place.
                lastPointWasEnclosed = (visibleSegment.getLocations()[1] == IntersectLocation.ENCLOSED);
            }
            // If the segment left the rectangle, close off this group.
           if (    ! startNewSegmentGroup
                && haveLastVisSegment
                &&  ! lastPointWasEnclosed
                   )
            {
                // The last visible edge ended on a border, so its end point closes the group, its
                // border is recorded as the exit, and the next visible edge opens a new group. For
                // a box from (0,0) to (10,10), the edge (5,5) to (15,5) clips to (5,5)-(10,5), so
                // (10,5) is appended and the exit is X2_BORDER.
                xPixels.get(lineSegmentGrp).add(x2LastVisSegment);
                yPixels.get(lineSegmentGrp).add(y2LastVisSegment);
                exits.add(visibleSegment.locations[1]);
                lineSegmentGrp++;
                startNewSegmentGroup = true;
            }   // If the segment left the rectangle
        }   // Loop through the segments of the input polygon

        LineSegmentGroup[] lineSegmentGroups = null;
        // With no visible points the result stays null; otherwise each group's lists are copied
        // into int arrays, and a group gets a null entry or exit when fewer of those were recorded
        // than its index needs.
        if (xPixels.size()>0)
        {
            lineSegmentGroups = new LineSegmentGroup[xPixels.size()];
            for (int pixGrp = 0; pixGrp < xPixels.size(); ++pixGrp)
            {
                final ArrayList<Integer> xPixGrp;
                xPixGrp = xPixels.get(pixGrp);
                ArrayList<Integer> yPixGrp = yPixels.get(pixGrp);
                lineSegmentGroups[pixGrp] =
                        new LineSegmentGroup(xPixels.get(pixGrp).size(), yPixels.get(pixGrp).size());

                for (int i = 0; i < lineSegmentGroups[pixGrp].xcoords.length; i++)
                {
                    lineSegmentGroups[pixGrp].xcoords[i] = xPixGrp.get(i);
                    lineSegmentGroups[pixGrp].ycoords[i] = yPixGrp.get(i);
                    lineSegmentGroups[pixGrp].entry = pixGrp < entries.size() ? entries.get(pixGrp) : null;
                    lineSegmentGroups[pixGrp].exit = pixGrp < exits.size() ? exits.get(pixGrp) : null;
                }
            }
        }

        return lineSegmentGroups;
    }

    /**
     * Returns the view box expanded by viewBoxMargin as one closed five-point group, or null. Only
     * the rectangle's minimum corner is tested against the polygon, so the polygon is assumed to
     * cover either all of the box or none of it.
     */
    @InternalUseOnly public static LineSegmentGroup[]  allOrNone
            (double[] polyXCoords, double[] polyYCoords, int npts,
             int off, Rectangle2D.Double rectangle) {
        LineSegmentGroup[] lineSegmentGroups = null;

        if (insidePolygon(rectangle.getX(),rectangle.getY(),polyXCoords,polyYCoords,npts,off)) {
            lineSegmentGroups = new LineSegmentGroup[1];
            LineSegmentGroup lsg = new LineSegmentGroup(5,5);
            // For a box at (0,0) with width 100 and height 50 and a margin of 10, the points are
            // (-10,-10), (-10,60), (110,60), (110,-10) and back to (-10,-10); entry and exit stay
            // null.
            int xMin = (int)(rectangle.getX()-viewBoxMargin) ;
            int yMin = (int)(rectangle.getY() - viewBoxMargin);
            int xMax = (int)(rectangle.getX() + rectangle.getWidth() + viewBoxMargin);
            int yMax = (int)(rectangle.getY() + rectangle.getHeight() + viewBoxMargin);

            lsg.xcoords[0]=xMin; lsg.ycoords[0]=yMin;
            lsg.xcoords[1]=xMin; lsg.ycoords[1]=yMax;
            lsg.xcoords[2]=xMax; lsg.ycoords[2]=yMax;
            lsg.xcoords[3]=xMax; lsg.ycoords[3]=yMin;
            lsg.xcoords[4]=xMin; lsg.ycoords[4]=yMin;  // close polygon at 5th

            lineSegmentGroups[0]=lsg;

        }

        return lineSegmentGroups;
    }

    /**
     * Clips one segment to the box and returns its visible part with the location of each end,
     * ENCLOSED or the border it lies on, or null when fewer than two visible end points are found.
     * Sides are tried in the order minimum x, minimum y, maximum x, maximum y, and the method
     * returns as soon as two points are known.
     */
    static IntersectingLine adjustToVisibleLine
            (Line2D.Double line,
             Point2D visibleBoxMinXY, Point2D visibleBoxMaxXY
            )
    {
        // bail if we are passed an infinite value
        if (Double.isFinite(line.x1) &&
                Double.isFinite(line.x2) &&
                Double.isFinite(line.y1) &&
                Double.isFinite(line.y2))
        { // keep checking
        } else {
            // Any infinite or NaN coordinate yields null.
            return null;
        }

        IntersectingLine visibleLine = null;
        Point2D.Double firstIntersect = null;
        Point2D.Double secondIntersect = null;
        IntersectLocation firstIntersectLoc = null;
        IntersectLocation secondIntersectLoc = null;

        double visibleX1 = visibleBoxMinXY.getX();
        double visibleY1 = visibleBoxMinXY.getY();
        double visibleX2 = visibleBoxMaxXY.getX();
        double visibleY2 = visibleBoxMaxXY.getY();

        // Quick rejects: when both ends are beyond the same side, nothing of the segment can be
        // visible.
        if (line.getX2() < visibleX1  &&  line.getX1() < visibleX1)
            return visibleLine; // neither x1 nor x2 in view

        if (line.getX2() > visibleX2  &&  line.getX1() > visibleX2)
            return visibleLine; // neither x1 nor x2 in view

        if (line.getY2() < visibleY1  &&  line.getY1() < visibleY1)
            return visibleLine; // neither y1 nor y2 in view

        if (line.getY2() > visibleY2  &&  line.getY1() > visibleY2)
            return visibleLine; // neither y1 nor y2 in view

        // Strict comparisons: an end point lying exactly on a side does not count as ENCLOSED.
        if (line.getX1() > visibleX1  &&  line.getX1() < visibleX2
                &&  line.getY1() > visibleY1  &&  line.getY1() < visibleY2)
        {   firstIntersect = new Point2D.Double(line.getX1(), line.getY1());
            firstIntersectLoc = IntersectLocation.ENCLOSED;
        }
        if (line.getX2() > visibleX1  &&  line.getX2() < visibleX2
                &&  line.getY2() > visibleY1  &&  line.getY2() < visibleY2)
        {   secondIntersect = new Point2D.Double(line.getX2(), line.getY2());
            secondIntersectLoc = IntersectLocation.ENCLOSED;
            // Both ends strictly inside means the whole segment is visible unchanged.
            if (firstIntersect != null)
                return new IntersectingLine(firstIntersect,firstIntersectLoc,secondIntersect,secondIntersectLoc);
        }

        /*  Compute the signed distances of both end points to each of the
        4 sides of the visible rectangle.  Where they change sign, the segment
        crosses that side, and the exact crossing point becomes one end of
        the visible part of the line. */

        double xAxisDistanceLinePt1ToBoxBoundary = line.getX1() - visibleX1;
        // Signed distances to the minimum-x side; for the box (0,0)-(10,10) and segment (-10,5) to
        // (5,5) they are -10 and 5, and the crossing is (0,5).
        double xAxisDistanceLinePt2ToBoxBoundary = line.getX2() - visibleX1;
        Point2D.Double possibleIntersect = getIntersectionBD
                (line, xAxisDistanceLinePt1ToBoxBoundary, xAxisDistanceLinePt2ToBoxBoundary);
        if (possibleIntersect != null)
        {   if (possibleIntersect.y >= visibleBoxMinXY.getY() && possibleIntersect.y <= visibleBoxMaxXY.getY())
        {   // got an intersect on the border of the rectangle
            // A crossing fills the second slot unless that slot is taken or the first slot is
            // empty while point 1 lies at or beyond this side on the box's side; then it fills the
            // first. In the example, the enclosed end (5,5) already holds the second slot, so
            // (0,5) becomes the first point on X1_BORDER and the pair is returned.
            if ((secondIntersect==null)
                    &&  ! ((firstIntersect==null) & (xAxisDistanceLinePt1ToBoxBoundary >= 0))
                    )
            {   secondIntersect = possibleIntersect;
                secondIntersectLoc = IntersectLocation.X1_BORDER;
            } else {
                firstIntersect = possibleIntersect;
                firstIntersectLoc = IntersectLocation.X1_BORDER;
            }
            if (firstIntersect != null  &&  secondIntersect != null) {
                return new IntersectingLine
                        (firstIntersect,firstIntersectLoc,secondIntersect,secondIntersectLoc);
            }
        }   // Intersect lies within the side of the rectangle
        }   // Segment crosses the line of this side

        // Same test against the minimum-y side, with the crossing's x checked against the box's x
        // range, ends included.
        double yAxisDistanceLinePt1ToBoxBoundary = line.getY1() - visibleY1;
        double yAxisDistanceLinePt2ToBoxBoundary = line.getY2() - visibleY1;
        possibleIntersect = getIntersectionBD
                (line, yAxisDistanceLinePt1ToBoxBoundary, yAxisDistanceLinePt2ToBoxBoundary);
        if (possibleIntersect != null)
        {   if (possibleIntersect.x >= visibleBoxMinXY.getX() && possibleIntersect.x <= visibleBoxMaxXY.getX())
        {   // got an intersect on the border of the rectangle
            if ((secondIntersect==null)
                    &&  ! ((firstIntersect==null) & (yAxisDistanceLinePt1ToBoxBoundary >= 0))
                    )
            {   secondIntersect = possibleIntersect;
                secondIntersectLoc = IntersectLocation.Y1_BORDER;
            } else {
                firstIntersect = possibleIntersect;
                firstIntersectLoc = IntersectLocation.Y1_BORDER;
            }
            if (firstIntersect != null  &&  secondIntersect != null) {
                return new IntersectingLine
                        (firstIntersect,firstIntersectLoc,secondIntersect,secondIntersectLoc);
            }
        }   // Intersect lies within the side of the rectangle
        }   // Segment crosses the line of this side

        // Against the maximum-x side the inward direction is reversed, so point 1 counts as being
        // on the box's side when its distance is zero or negative.
        xAxisDistanceLinePt1ToBoxBoundary = line.getX1() - visibleX2;
        xAxisDistanceLinePt2ToBoxBoundary = line.getX2() - visibleX2;
        possibleIntersect = getIntersectionBD
                (line, xAxisDistanceLinePt1ToBoxBoundary, xAxisDistanceLinePt2ToBoxBoundary);
        if (possibleIntersect != null)
        {   if (possibleIntersect.y >= visibleBoxMinXY.getY() && possibleIntersect.y <= visibleBoxMaxXY.getY())
        {   // got an intersect on the border of the rectangle
            if ((secondIntersect==null)
                    &&  ! ((firstIntersect==null) & (xAxisDistanceLinePt1ToBoxBoundary <= 0))
                    )
            {   secondIntersect = possibleIntersect;
                secondIntersectLoc = IntersectLocation.X2_BORDER;
            } else {
                firstIntersect = possibleIntersect;
                firstIntersectLoc = IntersectLocation.X2_BORDER;
            }
            if (firstIntersect != null  &&  secondIntersect != null) {
                return new IntersectingLine
                        (firstIntersect,firstIntersectLoc,secondIntersect,secondIntersectLoc);
            }
        }   // Intersect lies within the side of the rectangle
        }   // Segment crosses the line of this side

        // Against the maximum-y side the crossing's x must again fall within the box's x range.
        possibleIntersect = getIntersectionBD
                (line, line.getY1() - visibleY2, line.getY2() - visibleY2);
        if (possibleIntersect != null)
        {   if (possibleIntersect.x >= visibleBoxMinXY.getX() && possibleIntersect.x <= visibleBoxMaxXY.getX())
        {   // got an intersect on the border of the rectangle
            if ((secondIntersect==null)
                    &&  ! ((firstIntersect==null) & (yAxisDistanceLinePt1ToBoxBoundary <= 0)) )
            {   secondIntersect = possibleIntersect;
                secondIntersectLoc = IntersectLocation.Y2_BORDER;
            } else {
                firstIntersect = possibleIntersect;
                firstIntersectLoc = IntersectLocation.Y2_BORDER;
            }
            if (firstIntersect != null  &&  secondIntersect != null) {
                return new IntersectingLine
                        (firstIntersect,firstIntersectLoc,secondIntersect,secondIntersectLoc);
            }
        }   // Intersect lies within the side of the rectangle
        }   // Segment crosses the line of this side

        // Reached when fewer than two points were found, as when the segment only touches a side
        // at one point or passes beside a corner without entering.
        return visibleLine;
    }


    /**
     * Returns the exact point where line crosses the border at which
     * xAxisDistanceLinePt1ToBoxBoundary &amp; xAxisDistanceLinePt2ToBoxBoundary flip signs.
     * @param line
     * @param xAxisDistanceLinePt1ToBoxBoundary
     * @param xAxisDistanceLinePt2ToBoxBoundary
     * @return the crossing point, or null if the distances do not have opposite signs
     *
     * The 2 parameters are the signed distances of both end points to the same
     * side of the rectangle.
     *  P1 is (x1,y1).  P2 is (x2,y2).
     */
    private static Point2D.Double getIntersectionBD
            (Line2D.Double line, double xAxisDistanceLinePt1ToBoxBoundary, double xAxisDistanceLinePt2ToBoxBoundary)
    {
        // No crossing unless one distance is negative and the other positive
        if (    xAxisDistanceLinePt1ToBoxBoundary * xAxisDistanceLinePt2ToBoxBoundary >= 0) {
            // A product of zero or more means both ends are on the same side of the border or one
            // lies exactly on it, so there is no strict crossing.
            return null;
        }
        if ((xAxisDistanceLinePt1ToBoxBoundary == xAxisDistanceLinePt2ToBoxBoundary)) {
            return null;
        }

        // new BigDecimal(double) keeps the exact binary value of each coordinate, so the
        // interpolation below is done without further double rounding until the final conversion.
        BigDecimal lineX1BD = new BigDecimal(line.x1);
        BigDecimal lineY1BD = new BigDecimal(line.y1);
        BigDecimal p2MinusP1XBD = new BigDecimal(line.x2).subtract(lineX1BD);
        BigDecimal p2MinusP1YBD = new BigDecimal(line.y2).subtract(lineY1BD);

        MathContext mc = new MathContext(64, RoundingMode.HALF_UP);

        // The crossing sits at fraction t = -d1 / (d2 - d1) of the way from P1 to P2, rounded half
        // up to 64 digits; for d1 = -10 and d2 = 5, t = 2/3, and P1 (-10,5) with P2 (5,5) gives
        // (0,5).
        BigDecimal mutFactorBD =
                new BigDecimal(-xAxisDistanceLinePt1ToBoxBoundary).divide(
                        new BigDecimal(xAxisDistanceLinePt2ToBoxBoundary-xAxisDistanceLinePt1ToBoxBoundary), mc);

        BigDecimal distIntersectFromP1XBD = mutFactorBD.multiply(p2MinusP1XBD);
        BigDecimal distIntersectFromP1YBD = mutFactorBD.multiply(p2MinusP1YBD);

        // Each result is P1 plus t times (P2 - P1), converted back to double only at the end.
        double intersectX = lineX1BD.add(distIntersectFromP1XBD).doubleValue();
        double intersectY = lineY1BD.add(distIntersectFromP1YBD).doubleValue();
        return new Point2D.Double(intersectX,intersectY);
    }   // function getIntersectionBD

    @InternalUseOnly
    public static int[][] connectTheDots
            (int[] visibleX,int[] visibleY,
             IntersectLocation firstIntersectLoc, IntersectLocation secondIntersectLoc, Rectangle2D.Double viewBox,
             double[] fullPolygonX, double[] fullPolygonY, int npts, int off)
    {
        // Only when both borders are null: no crossings, so the visible points are just closed
        // back to their first point.
        if (firstIntersectLoc == secondIntersectLoc  &&  firstIntersectLoc == null)
        {   // no border crossings, just close the shape
            return formVisibleShape(visibleX, visibleY, null, viewBox);
        }

        double[] xyPolygon = new double[npts*2];
        int xIdx = 0;
        for (int i = 0; i < npts; ++i)
        {
            xyPolygon[xIdx] = fullPolygonX[i];
            xyPolygon[xIdx+1] = fullPolygonY[i];
            xIdx +=2;
        }   // Loop through params to transpose them into a single array
        Corner testCorner;

        Position testPosition = new Position();
        // The last visible point is where the run left the box.
        double exitX = visibleX[visibleX.length-1];
        double exitY = visibleY[visibleY.length-1];
        // The test point is always the box's minimum corner; the corner label passed on is
        // X2_Y1_CORNER only when both the first and the last visible point sit exactly on that
        // minimum corner, and X1_Y1_CORNER otherwise.
        if (viewBox.getMinX() == visibleX[0]  &&  viewBox.getMinY() == visibleY[0]  &&  viewBox.getMinX() == exitX  && viewBox.getMinY() == exitY)
        {   // The visible shape starts and ends on the minimum corner of the view box.
            if (viewBox.getMinX() == visibleX[0]  &&  viewBox.getMinY() == visibleY[0]  &&  viewBox.getMinX() == exitX  && viewBox.getMinY() == exitY)
            {
                testPosition.setCar(viewBox.getMinX(), viewBox.getMinY(),0);
                testCorner = Corner.X2_Y1_CORNER;
            } else {
                testPosition.setCar(viewBox.getMinX(), viewBox.getMinY(),0);
                testCorner = Corner.X1_Y2_CORNER;
            }
        } else {
            testPosition.setCar(viewBox.getMinX(), viewBox.getMinY(),0);
            testCorner = Corner.X1_Y1_CORNER;
        }
        // Is the test corner of the view box inside the full polygon?
        boolean inside = insidePolygon(testPosition.x, testPosition.y, fullPolygonX, fullPolygonY, npts, off);

        Corner[] cornersToAdd;
        // The same border for entry and exit needs either all four corners or none; different
        // borders need one to three corners chosen from the border pair.
        if (firstIntersectLoc == secondIntersectLoc)
        {   // Visible shape started and ended on same side
            cornersToAdd = getCornersNeededSameIntersectLoc
                    (secondIntersectLoc, visibleX[0], visibleY[0],
                            visibleX[visibleX.length-1], visibleY[visibleY.length-1], inside);
        } else {
            cornersToAdd = getCornersNeededDiffIntersectLoc(firstIntersectLoc,secondIntersectLoc,testCorner,inside);
        }

        return formVisibleShape(visibleX, visibleY, cornersToAdd, viewBox);
    }

    private static int[][] formVisibleShape
            (int[] visibleX, int[] visibleY, Corner[] cornersToAdd, Rectangle2D.Double viewBox)
    {
        // Corners are placed viewBoxMargin outside the box; for a box from (0,0) to (100,50) with
        // a margin of 10, they are x -10 or 110 and y -10 or 60.
        int marginMinX = (int) viewBox.getMinX() - viewBoxMargin;
        int marginMinY = (int) viewBox.getMinY() - viewBoxMargin;
        int marginMaxX = (int) viewBox.getMaxX() + viewBoxMargin;
        int marginMaxY = (int) viewBox.getMaxY() + viewBoxMargin;

        int origLength = visibleX.length;
        // Room for the visible points, the added corners and one closing copy of the first point;
        // 3 points and 2 corners give length 6.
        int newLength =  cornersToAdd == null ? origLength+1 : origLength+cornersToAdd.length+1;
        int[][] connectedShapePts = new int[2][];
        connectedShapePts[0] = Arrays.copyOf(visibleX, newLength);
        connectedShapePts[1] = Arrays.copyOf(visibleY, newLength);

        // The last slot repeats the first visible point so the outline is closed; Arrays.copyOf
        // left the slots between zero-filled until the corners fill them.
        connectedShapePts[0][newLength-1]=  visibleX[0];
        connectedShapePts[1][newLength-1]=  visibleY[0];

        // With no corners the result is just the visible points plus the closing point.
        if (cornersToAdd == null) {
            return connectedShapePts;
        }

        // Corners go in the given order right after the last visible point, so the outline runs
        // from the exit around the box back to the entry.
        for (int i = 0; i < cornersToAdd.length; i++)
        {
            switch (cornersToAdd[i])
            {
                case X1_Y1_CORNER:
                    connectedShapePts[0][origLength + i] = marginMinX;
                    connectedShapePts[1][origLength + i] = marginMinY;
                    break;
                case X1_Y2_CORNER:
                    connectedShapePts[0][origLength + i] = marginMinX;
                    connectedShapePts[1][origLength + i] = marginMaxY;
                    break;
                case X2_Y1_CORNER:
                    connectedShapePts[0][origLength + i] = marginMaxX;
                    connectedShapePts[1][origLength + i] = marginMinY;
                    break;
                case X2_Y2_CORNER:
                    connectedShapePts[0][origLength + i] = marginMaxX;
                    connectedShapePts[1][origLength + i] = marginMaxY;
                    break;

            }
        }

        return connectedShapePts;
    }

    /**
     * Chooses the corners that lead from the exit border around to the entry border when the two
     * differ, listed starting from the corner next to the exit. inside and testCorner decide which
     * way round the box the outline goes: the short way through the shared corner or the long way
     * past the far ones.
     */
    static Corner[] getCornersNeededDiffIntersectLoc
            (IntersectLocation entry, IntersectLocation exit, Corner testCorner, boolean inside)
    {
        boolean y1BorderIntersect = entry == IntersectLocation.Y1_BORDER || exit == IntersectLocation.Y1_BORDER;
        boolean y2BorderIntersect = entry == IntersectLocation.Y2_BORDER || exit == IntersectLocation.Y2_BORDER;
        boolean x1BorderIntersect = entry == IntersectLocation.X1_BORDER || exit == IntersectLocation.X1_BORDER;
        boolean x2BorderIntersect = entry == IntersectLocation.X2_BORDER || exit == IntersectLocation.X2_BORDER;
        // Entry and exit on the two y sides: inside takes the minimum-x corners, otherwise the
        // maximum-x corners; for exit on Y2_BORDER and inside, the order is X1_Y2 then X1_Y1.
        if (y1BorderIntersect && y2BorderIntersect)
        {
            if (inside)
            {
                if (exit == IntersectLocation.Y2_BORDER) {
                    return new Corner[]{Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y1_CORNER, Corner.X1_Y2_CORNER};
                }
            } else {
                if (exit == IntersectLocation.Y2_BORDER) {
                    return new Corner[]{Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER};
                } else {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER};
                }
            }

        } else if (x1BorderIntersect && x2BorderIntersect) {
            // Opposite x sides: the minimum-y corners are used when the test corner is inside and
            // labeled X1_Y1, or outside and labeled X1_Y2; otherwise the maximum-y corners.
            boolean needY1CornerValues = (inside  &&  testCorner==Corner.X1_Y1_CORNER) ||
                    (!inside  &&  testCorner==Corner.X1_Y2_CORNER);
            if (needY1CornerValues) {
                if (exit == IntersectLocation.X2_BORDER) {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y1_CORNER, Corner.X2_Y1_CORNER};
                }
            } else {
                if (exit == IntersectLocation.X2_BORDER) {
                    return new Corner[]{Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y2_CORNER, Corner.X2_Y2_CORNER};
                }
            }
        } else if (x1BorderIntersect && y1BorderIntersect) {
            // Adjacent sides meeting at X1_Y1: either that single shared corner or the other
            // three, ordered from the exit side.
            boolean needX1Y1Corner = (inside  &&  testCorner==Corner.X1_Y1_CORNER) ||
                    (!inside  &&  testCorner==Corner.X1_Y2_CORNER);
            if (needX1Y1Corner) {
                return new Corner[]{Corner.X1_Y1_CORNER};

            } else {
                if (exit == IntersectLocation.Y1_BORDER) {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y2_CORNER, Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER};
                }
            }
        } else if (x1BorderIntersect && y2BorderIntersect) {
            // Adjacent sides meeting at X1_Y2: three corners from the exit side when the same
            // condition holds, otherwise only the shared corner.
            boolean needX1Y1Corner = (inside  &&  testCorner==Corner.X1_Y1_CORNER) ||
                    (!inside  &&  testCorner==Corner.X1_Y2_CORNER);
            if (needX1Y1Corner) {
                if (exit == IntersectLocation.Y2_BORDER) {
                    return new Corner[]{Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y1_CORNER, Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER};
                }
            }  else {
                return new Corner[]{Corner.X1_Y2_CORNER};
            }
        } else if (x2BorderIntersect && y1BorderIntersect) {
            // Adjacent sides meeting at X2_Y1: inside takes the three far corners, outside only
            // the shared corner.
            if (inside) {
                if (exit == IntersectLocation.X2_BORDER) {
                    return new Corner[]{Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y1_CORNER, Corner.X1_Y2_CORNER, Corner.X2_Y2_CORNER};
                }   // Test corner is inside the polygon.
            }   else {
                return new Corner[]{Corner.X2_Y1_CORNER};
            }
        } else if (x2BorderIntersect && y2BorderIntersect) {
            // Adjacent sides meeting at X2_Y2: inside takes the three far corners, outside only
            // the shared corner.
            if (inside) {
                if (exit == IntersectLocation.X2_BORDER) {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER, Corner.X1_Y2_CORNER};
                } else {
                    return new Corner[]{Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER, Corner.X2_Y1_CORNER};
                }   // Test corner is inside the polygon.
            }   else {
                return new Corner[]{Corner.X2_Y2_CORNER};
            }
        }
        // Reached for any pair not matched above, such as equal locations, a null or ENCLOSED.
        throw new IllegalArgumentException("This method must be called with 2 distinct intersect locations");
    }

    /**
     * A run that enters and leaves through the same side either wraps the whole box or needs no
     * corners. When the test corner is inside, all four corners are returned, starting at the
     * corner on that side beyond the exit and going around back toward the entry.
     */
    static Corner[] getCornersNeededSameIntersectLoc
            (IntersectLocation entryExit, double entryX, double entryY, double exitX, double exitY,boolean inside)
    {
        if (inside)
        {
            if (entryExit==IntersectLocation.X1_BORDER)
            {
                // For X1_BORDER with entry y 20 and exit y 40, the exit is higher, so the outline
                // continues to X1_Y2, then X2_Y2, X2_Y1 and X1_Y1.
                if (exitY > entryY)
                {
                    return new Corner[]{Corner.X1_Y2_CORNER,Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER};

                } else {
                    return new Corner[]{Corner.X1_Y1_CORNER,Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER};
                }
            } else if (entryExit==IntersectLocation.X2_BORDER)
            {
                if (exitY < entryY)
                {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER, Corner.X1_Y2_CORNER, Corner.X2_Y2_CORNER};
                } else {
                    return new Corner[]{Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER, Corner.X2_Y1_CORNER};
                }

            } else if (entryExit==IntersectLocation.Y1_BORDER){
                if (exitX < entryX)
                {
                    return new Corner[]{Corner.X1_Y1_CORNER,Corner.X1_Y2_CORNER, Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER};

                } else {
                    return new Corner[]{Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER, Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER};
                }
            } else if (entryExit==IntersectLocation.Y2_BORDER){
                if (exitX > entryX)
                {   return new Corner[]{Corner.X2_Y2_CORNER, Corner.X2_Y1_CORNER, Corner.X1_Y1_CORNER, Corner.X1_Y2_CORNER};

                } else {
                    return new Corner[]{Corner.X1_Y2_CORNER, Corner.X1_Y1_CORNER, Corner.X2_Y1_CORNER, Corner.X2_Y2_CORNER};
                }
            }
        } else //  not inside
        {
            // Outside means the run cuts off only its own region, so formVisibleShape just closes
            // the points.
            return null;
        }

        // Reached only when inside is true and the location is not one of the four sides.
        throw new IllegalArgumentException("This method must be called with a valid intersect location");
    }

    /**
     * Even-odd point-in-polygon test over npoints vertices from off: counts the edges crossed by a
     * ray from (x,y) toward +x and reports true for an odd count.
     */
    static boolean insidePolygon(double x, double y, double[] xpoints, double[] ypoints, int npoints, int off)
    {
        // Fewer than three vertices enclose no area.
        if (npoints <= 2) {
            return false;
        }

        // Even-odd rule: count the edges crossed by a ray from (x,y) towards +X
        int hits = 0;

        // Starting with the last vertex as the previous one makes the first edge the closing edge
        // from the last vertex back to the first.
        double lastx = xpoints[npoints + off - 1];
        double lasty = ypoints[npoints + off - 1];
        double curx, cury;

        // Walk the edges of the polygon
        for (int i = off; i < npoints + off; lastx = curx, lasty = cury, i++) {
            curx = xpoints[i];
            cury = ypoints[i];

            // Horizontal edges are never counted.
            if (cury == lasty) {
                continue;
            }
            double leftx;
            // An edge whose right end is at or left of the point cannot be hit by a ray going
            // toward +x.
            if (curx < lastx) {
                if (x >= lastx) {
                    continue;
                }
                leftx = curx;
            } else {
                if (x >= curx) {
                    continue;
                }
                leftx = lastx;
            }

            double test1, test2;
            // The y range is half-open, lower end included and upper end excluded, so a vertex
            // shared by two edges is counted once.
            if (cury < lasty) {
                if (y < cury || y >= lasty) {
                    continue;
                }
                // An edge lying wholly right of the point is crossed without further math.
                if ( (x < leftx)) {
                    ++hits;
                    continue;
                }
                test1 = x - curx;
                test2 = y - cury;
            } else {
                if (y < lasty || y >= cury) {
                    continue;
                }
                if (x < leftx) {
                    ++hits;
                    continue;
                }
                test1 = x - lastx;
                test2 = y - lasty;
            }


        // Otherwise the point counts when its x is left of the edge's x at height y. For the
        // square (0,0), (10,0), (10,10), (0,10) and the point (5,5), only the edge from (10,0) to
        // (10,10) is hit, so hits is 1 and the point is inside.
        if (test1 < (test2 / (lasty - cury) * (lastx - curx))) {
            ++hits;
        }
        }

        return ((hits & 1) != 0);
    }


    /**
     * Boxes are laid out as [minX, minY, maxX, maxY]; touching edges count as overlap.
     */
    @InternalUseOnly public static boolean boxIntersect(int[] box1, int[] box2)
    {
        return (box1[0]<=box2[2] && box1[1]<=box2[3] && box1[2]>=box2[0] && box1[3]>=box2[1]);
    }

    @InternalUseOnly public static boolean boxIntersect(double[] box1, double[] box2)
    {
        // Same inclusive test in doubles, written as the absence of any separating side.
        return ! (box1[0] > box2[2]   || box1[1] > box2[3]
                || box1[2] < box2[0]  ||  box1[3] < box2[1]);
    }

    @InternalUseOnly
    public static boolean xIntersect(double[] box1, double[] xvals)
    {
        // Compares only the x extent, box1[0] to box1[2], against the range xvals[0] to xvals[1],
        // ends included.
        return ! (box1[0] > xvals[1]  ||  box1[2] < xvals[0]);
    }

    /**
     * Axis-aligned bounds of the points from offset; the loop end is clamped to the shorter array.
     */
    static Rectangle2D.Double calculateBounds(double[] xpoints, double[] ypoints, int npoints, int offset)
    {
        double boundsMinX = Double.MAX_VALUE;
        double boundsMinY = Double.MAX_VALUE;
        double boundsMaxX = -Double.MAX_VALUE;
        double boundsMaxY = -Double.MAX_VALUE;

        int end = Math.min(offset + npoints, Math.min(xpoints.length, ypoints.length));
        for (int i = offset; i < end; i++)
        {
            double x = xpoints[i];
            boundsMinX = Math.min(boundsMinX, x);
            boundsMaxX = Math.max(boundsMaxX, x);
            double y = ypoints[i];
            boundsMinY = Math.min(boundsMinY, y);
            boundsMaxY = Math.max(boundsMaxY, y);
        }
        // With no points in range the extremes stay at their start values, so width and height
        // come out negative.
        return new Rectangle2D.Double
                (boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY - boundsMinY);
    }

    /**
     * Static, so the new margin applies to every later call by any caller.
     */
    @InternalUseOnly public static void setViewBoxMargin(int viewBoxMargin) {
        GeometricUtil.viewBoxMargin = viewBoxMargin;
    }

    /**
     * One run of visible points and the borders it entered and left through.
     */
    @InternalUseOnly
    public static class LineSegmentGroup {
        /**
         * Parallel arrays: point k is (xcoords[k], ycoords[k]).
         */
        int[] xcoords;
        int[] ycoords;
        /** Border through which the group enters the view box. */
        IntersectLocation entry;
        /** Border through which the group leaves the view box. */
        IntersectLocation exit;

        /**
         * Keeps the given arrays themselves rather than copies.
         */
        LineSegmentGroup(int[] xcoords, int[] ycoords, IntersectLocation entry, IntersectLocation exit) {
            this.xcoords = xcoords;
            this.ycoords = ycoords;
            this.entry = entry;
            this.exit = exit;
        }

        /**
         * Zero-filled arrays to be filled by the caller; entry and exit stay null.
         */
        LineSegmentGroup(int xcoordsSize, int ycoordsSize) {
            xcoords=new int[xcoordsSize];
            ycoords=new int[ycoordsSize];
        }

        /**
         * Returns the group's own array, so writes through it change the group.
         */
        @InternalUseOnly
        public int[] getXcoords() {
            return xcoords;
        }

        @InternalUseOnly
        public int[] getYcoords() {
            return ycoords;
        }

        IntersectLocation getEntry() {
            return entry;
        }

        IntersectLocation getExit() {
            return exit;
        }
    }
}
