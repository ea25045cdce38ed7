package nxm.sys.libg;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

/**
 * Groups Drawables (sub-layers and features) under one layer. Every LayerT5 added through
 * addDrawable is held both in drawables and in layerT5Drawables, and removeDrawable and
 * clearAllDrawables drop it from both.
 */
final public class LayerDrawable extends Layer {
    /**
     * Copy-on-write lists let iteration run while elements are removed, as clear() does inside its
     * own loop, without a ConcurrentModificationException.
     */
    private final List<Drawable> drawables = new CopyOnWriteArrayList<Drawable>();
    /**
     * A read-only view backed by drawables, so callers of getAllDrawables see later adds and
     * removes.
     */
    private final List<Drawable> unmodifiableDrawables = Collections.unmodifiableList(drawables);
    private final List<LayerT5> layerT5Drawables = new CopyOnWriteArrayList<LayerT5>();
    private boolean listLayers =false;
    private LayerT5 nearestParentOfSelectedPoint;
    private int numVisiblePoints = 0;
    private boolean activeRelativeToPtTimeWindow = false;
    /**
     * -1 marks an unset bound, both here and in the values handed to LayerT5.setTimeWindow.
     */
    private double oldestRelativeTime = -1, newestRelativeTime = -1;
    private boolean layerWithDrawableData = false; //set based on whether the sub layers have data.

    private boolean showClusters;

    /**
     * Updates the layer.
     * Updates the contained layers as well as this layer.
     */
    public int getData(int mode) {
        // With no drawables the status is 0 and layerWithDrawableData keeps its previous value.
        if (drawables.isEmpty()) return 0;
        layerWithDrawableData = false;
        // Status is the minimum over sub-layers, starting at 3. Any Feature forces 0. Negative
        // sub-layer statuses are ignored. Example: sub-layer statuses 2, -1 and 1 give 1, and
        // layerWithDrawableData becomes true.
        int tmpStat, stat=3; //start from the highest status and lower it to the lowest sub layer status

        for (Drawable d : drawables) {
            if (d instanceof Feature) { //as long as there's a feature, this layer must be a
                //feature layer, therefore ok; even if feature has no data.
                stat=0;
            }
            if (d instanceof Layer) { //May not necessarily be an instanceof LayerT5..if not, then ok

                tmpStat = ((Layer) d).getData(mode);

                if (tmpStat >= 0) { //if data was garunteed ok or no data
                    if (tmpStat > 0) layerWithDrawableData = true;

                    if (tmpStat < stat){
                        stat = tmpStat;
                    }
                }


            }
        }

        return stat;
    }

    public boolean hasLayerWithDrawableData() {
        return layerWithDrawableData;
    }

    /**
     * Finds the range of the layer and all the drawables.
     * The range is the rectangle bounding the lines, points, and text labels of the fatures
     * in the layer.
     */
    public void findRange() {
        boolean first = true;
        for (Drawable d : drawables) {
            if (d.isEnabled(0)) {
                d.findRange();
                // The first enabled drawable sets the range and later ones widen it, so a stale
                // range from earlier calls never leaks in.
                if (first) setRange(d);
                else addRange(d);
                first = false;
            }
        }
        //
        // If there are no features visible, then
        // set the range to this of the base layers.
        //
        if (first) {
            // No enabled drawables, so the base layer's range is used.
            MP.getBaseLayer().findRange();
            setRange(MP.getBaseLayer());
        }
        //
        // Disallow equal x or y limits.
        //
        if (x1 == x2) {
            double dx = Math.abs(MP.getBaseLayer().getX2() - MP.getBaseLayer().getX1());
            if (dx == 0.0F) dx = 1.0F;
            x1 -= dx / 100.0;
            x2 += dx / 100.0;
        }
        if (y1 == y2) {
            double dy = Math.abs(MP.getBaseLayer().getY2() - MP.getBaseLayer().getY1());
            if (dy == 0.0F) dy = 1.0F;
            y1 -= dy / 100.0;
            y2 += dy / 100.0;
        }
        // The a-axis range mirrors the y range.
        a1 = y1;
        a2 = y2;
    }

    /**
     * Sets the range of this layer to that of a new drawable
     */
    private void setRange(Drawable d) {
        x1 = d.getXMin();
        x2 = d.getXMax();
        y1 = d.getYMin();
        y2 = d.getYMax();
        z1 = d.getZMin();
        z2 = d.getZMax();
    }

    /**
     * Updates the range of the layer with a new drawable
     */
    private void addRange(Drawable d) {
        x1 = Math.min(x1, d.getXMin());
        x2 = Math.max(x2, d.getXMax());
        y1 = Math.min(y1, d.getYMin());
        y2 = Math.max(y2, d.getYMax());
        z1 = Math.min(z1, d.getZMin());
        z2 = Math.max(z2, d.getZMax());
    }

    /**
     * The draw function.  Draws all drawables, grouping LayerT5 points into clusters
     * when clusters are shown at low zoom levels.
     */
    public void draw(int flag) {
        clearNeedRefresh();
        // The relative window is recomputed from the newest visible point time before drawing.
        if (activeRelativeToPtTimeWindow) updateRelativeToPtTimeWindow(); //might not be accurate in
        //situations when needRefresh is false... whenever zoom does not follow data points from screen to screen

        List<LayerT5> layers = new ArrayList<LayerT5>();

        // The first visible LayerT5 supplies the shared Line used by drawGrouping. It stays null
        // when no LayerT5 is visible, and drawGrouping is skipped when no layers were gathered.
        Line lin = null; //this line remains null if there are no points, acts as a flag to specify the condition
        // that no points are present on this set of layers.

        int zoomLevel = RegionGroup.getZoomLevel(MP.getZoomLevelAsDecimal());
        // Clusters are drawn only in a lat/lon view at zoom levels below 5. Otherwise every
        // drawable goes through MP.doDraw.
        boolean drawClusters = showClusters && MP.isLatLonView() && zoomLevel < 5;

        for (Drawable d : drawables) {
            if(drawClusters && d instanceof LayerT5) { //a possible ClusterLayer
                lin = setupDrawableForRegionGroups((LayerT5)d, layers, lin);
            }
            else MP.doDraw(d, flag, 9);
        }

        if (drawClusters && layers.size() > 0) {
            RegionGroup.drawGrouping(lin, zoomLevel, layers, MP);
        }
        updateVisiblePoints();
    }

    /**
     * Prepares a visible LayerT5 for grouped drawing, collects it into layers, and returns the
     * shared Line. A hidden LayerT5 is skipped but still has its refresh flag cleared.
     */
    private Line setupDrawableForRegionGroups(LayerT5 t5, List<LayerT5> layers, Line lin) {

        t5.clearNeedRefresh();
        if (t5.isVisible()) {
            if (lin == null) {
                lin = t5.line.copy();
            }
            MP.gc.setColor(lin.getColor());
            t5.isReset = false;
            t5.setClusterFontSizes();
            t5.setDrawingConfig(lin);
            layers.add(t5);
        }
        return lin;
    }

    /**
     * The count is -1 whenever clusters are shown, on this layer or on any LayerT5, because a
     * cluster view has no per-point count.
     */
    private void updateVisiblePoints() {
        int tempTotalVisiblePnts = 0;

        if (showClusters) {
            numVisiblePoints = -1;
            return;
        }

        for (LayerT5 t5 : layerT5Drawables) {
            if (t5.isShowClusters()) { //if any one of these elements is showing clusters, then wipe the value and exit
                numVisiblePoints = -1;
                return;
            }
            tempTotalVisiblePnts += t5.getNumVisiblePoints();
        }
        numVisiblePoints = tempTotalVisiblePnts;

    }

    public int getNumVisiblePoints() {
        return numVisiblePoints;
    }

    /**
     * Returns true if this layer should be refreshed.
     */
    public boolean getNeedRefresh() {
        if (super.getNeedRefresh()) return true;
        for (Drawable d : drawables) {
            if (d.getNeedRefresh()) return true;
        }
        return false;
    }

    /**
     * Returns true if the layer should be rescaled.
     * This is the case if the layer itself (min,max) determines the range, or if
     * any layer features are to be rescaled.
     */
    public boolean getNeedsRescale() {
        if (super.getNeedsRescale()) return true;
        for (Drawable d : drawables) {
            // Only Layer drawables are asked; features never trigger a rescale here.
            if (d instanceof Layer) if (((Layer) d).getNeedsRescale()) return true;
        }
        return false;
    }

    /**
     * Adds a drawables, updates the CombinedLayer range, and sets the rescale flag if neccessary.
     */
    public void addDrawable(Drawable d) {
        drawables.add(d);
        if (d instanceof LayerT5) {
            layerT5Drawables.add((LayerT5) d);
            // A LayerT5 added while clusters are on must form regions so it can be grouped.
            if(showClusters) {
                ((LayerT5)d).setFormRegions(true);
            }
        }
        else if (d instanceof Feature)
        {
            Feature drawableFeat = (Feature)d;
            layFeatures.add(drawableFeat.name, drawableFeat);
            if (drawableFeat.hasGroup())
            {
                if (featureGroups == null)
                {
                    featureGroups = new FeatureGroupMap();
                }

                //meaning that a feature group for this feature is already created and added to map so now only needs to be incremented
                if (featureGroups.get(drawableFeat.getGroup()) != null)
                {
                    featureGroups.addFeatureToGroup(drawableFeat,  featureGroups.get(drawableFeat.getGroup()));
                }
                else
                {
                    featureGroups.addFeatureToGroup(drawableFeat, new FeatureGroup(drawableFeat));
                }
            }
        }

        // The range only grows here, so min and max values are compared. A shrink is left to a
        // later findRange.
        if (d.getXMin() < x1 || d.getXMax() > x2 || d.getYMin() < y1 || d.getYMax() > y2
                || d.getZMin() < z1 || d.getZMax() > z2) {
            //
            // Rescale unless the zoom is kept; otherwise recompute the range outside map views.
            //
            if (!MP.getZoomKeep()) MP.rescale(true);
            else if (!MP.isMapView()) MP.findRange();
        }

        needRefresh = true;
    }

    /**
     * Gets a drawables, found with a string name.
     */
    public Drawable getDrawable(String name) {
        // Names are compared upper-cased, so a stored name with lower case never matches.
        name = name.toUpperCase();
        for (Drawable d : drawables) {
            if (name.equals(d.getName())) return d;
        }
        return null;
    }

    /**
     * Removes a drawable found with a string name, or all drawables for "*".
     */
    public boolean removeDrawable(String name) {
        // "*" removes everything, and returns false when the layer was already empty.
        if (name.equals("*")) return clearAllDrawables();
        return removeDrawable(getDrawable(name));
    }

    /**
     * Sub-layers are cleared recursively, and features are removed from drawables only.
     * layerT5Drawables, layFeatures and needRefresh are left unchanged, and the result is always
     * true.
     */
    public boolean clear() {
        for (Drawable drawable : drawables) {
            if (drawable instanceof Layer) {
                ((Layer) drawable).clear();
            } else if (drawable instanceof Feature) {
                drawables.remove(drawable);
            }
        }
        return true;
    }

    /**
     * Removes all drawables from layer.
     */
    public boolean clearAllDrawables() {
        // An empty layer returns false and does not set needRefresh.
        if (drawables.isEmpty()) return false;
        drawables.clear();
        layerT5Drawables.clear();
        layFeatures.clear();
        needRefresh = true;
        return true;
    }

    /**
     * Removes a drawable from the layer.
     */
    public boolean removeDrawable(Drawable d) {
        if (d == null) return false;
        // The cleanup below runs even when d was not in this layer, so a foreign Layer is still
        // closed.
        boolean anyRemoved = drawables.remove(d);

        if (d instanceof Layer) {
            if (d instanceof LayerT5) {
                layerT5Drawables.remove((LayerT5) d);
            }

            Layer lay = (Layer) d;
            lay.close();


            if (lay.pf != null) {
                lay.pf.close();
            }
        }
        else if (d instanceof Feature) {
            layFeatures.remove(((Feature)d).name);
        }

        // needRefresh is overwritten, so a failed remove also clears an earlier pending refresh.
        needRefresh = anyRemoved;
        return anyRemoved;
    }

    /**
     * Removes a drawable from the layer.
     */
    public boolean removeDrawable(int index) {
        Drawable d;
        // An out-of-range index throws from List.get.
        d = drawables.get(index);
        return removeDrawable(d);
    }

    /**
     * Get Drawables from the Layer.
     * Optionally, a type ("FEATURES" or "LAYERS") may be specified
     * to return a sub-set of all drawables.
     */
    public Table getDrawables(String type, boolean nameOnly) {
        // Type prefixes are case-insensitive. "ALL" is 3, which sets both bit 1 (features) and bit
        // 2 (layers). Keys are FEAT_n and LAY_n, numbered separately in list order.
        String dtype = type.toUpperCase();
        int itype = 0;
        if (dtype.startsWith("FEAT")) itype = 1;
        else if (dtype.startsWith("LAY")) itype = 2;
        else if (dtype.equals("ALL")) itype = 3;
        else {
            throw new java.lang.IllegalArgumentException
                    ("Invalid type '" + type + "', expected "
                            + "FEATURES, LAYERS, or ALL.");
        }
        Table t = new Table();
        int featIndex = 0;
        int layIndex = 0;
        String key;
        for (Drawable d : drawables) {
            key = null;
            if ((itype & 1) != 0) {
                if (d instanceof Feature) {
                    key = "FEAT_" + (featIndex++);
                }
            }
            if ((itype & 2) != 0) {
                if (d instanceof Layer) {
                    key = "LAY_" + (layIndex++);
                }
            }
            if (key != null) {
                if (nameOnly) t.put(key, d.getName());
                else t.put(key, d);
            }
        }
        return t;
    }

    @Deprecated
    public Drawable[] getDrawables() {
        // Returns a snapshot array; later changes to the layer do not affect it.
        return drawables.toArray(new Drawable[drawables.size()]);
    }

    /**
     * Package-private access to the live, modifiable list.
     */
    List<Drawable> getDrawablesInstance() {
        return drawables;
    }

    public List<Drawable> getAllDrawables() {
        return unmodifiableDrawables;
    }

    /**
     * Gets a Layer, found with a string name.
     */
    public Layer getLayer(String name) {
        for (Drawable d : drawables) {

            if (d instanceof Layer && d.getName().equalsIgnoreCase(name)) {
                return (Layer) d;
            }

        }
        return null;
    }

    /**
     * Counts the points of the visible layers within the range specified.
     *
     * @param x1                xmin of the bounding rectangle.
     * @param x2                xmax of the bounding rectangle.
     * @param y1                ymin of the bounding rectangle.
     * @param y2                ymax of the bounding rectangle.
     * @return numPoints        number of points in the specified range.
     */

    public int countPointsInRange(double x1, double x2,
                                  double y1, double y2) {
        int tempNumPoints = 0;

        // A degenerate rectangle counts no points.
        if (y1 == y2) return 0;
        if (x1 == x2) return 0;


        for (LayerT5 t5 : layerT5Drawables) {
            if (t5.isVisible()) {
                tempNumPoints += t5.countPointsInRange(x1, x2, y1, y2);
            }

        }

        return tempNumPoints;


    }

    /**
     * Gets a list of drawables at a given position.
     */
    public List<Drawable> getDrawablesAt(Position pos) {
        List<Drawable> matches = new ArrayList<Drawable>(8);
        for (Drawable d : drawables) {
            if (!MP.doDraw(d, 0, 0)) continue;
            if (!d.isAtPosition(pos, -1, -1)) continue;
            matches.add(d);
        }
        return matches;
    }


    public boolean isListLayers() {
        return listLayers;
    }

    public void setListLayers(boolean listLayers) {
        this.listLayers = listLayers;
    }

    /**
     * Processes mouse messages. Only selection is handled, and only by LayerT5.
     */
    public void processMouseMessage(Message msg, int type) {
        // Only type 1 (selection) is handled. It is also the bit tested against getAutoSelEnable.
        if (type != 1) return;

        // clear any old selections before setting another
        if (nearestParentOfSelectedPoint != null) {
            // The previous selection is cleared first, so only one LayerT5 holds a selected index
            // at a time.
            nearestParentOfSelectedPoint.setSelectedIndex(-1);
            nearestParentOfSelectedPoint = null;
        }

        int indexInParent = -1;
        // nearest[0] is a distance and nearest[1] is an index. The strictly smaller distance wins,
        // so on a tie the earlier layer keeps the selection.
        int minDist = Integer.MAX_VALUE;

        for (LayerT5 t5 : layerT5Drawables) {
            if (!t5.isVisible()) continue;

            Table quals = null;
            if (msg.quals instanceof Table) quals = (Table) msg.quals;
            if ((t5.getAutoSelEnable() & type) == 0 || quals == null) continue;
            // Each eligible layer's selection is reset even if a different layer ends up nearest.
            t5.setSelectedIndex(-1);
            Object obj = quals.get("ORIG_MSG_DATA");
            if (obj instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) obj;
                Point pos = me.getPoint();
                int[] nearest = t5.getNearestPosition(pos);
                if (nearest != null) {
                    if (nearest[0] < minDist) {
                        if (nearest[1] >= 0) {
                            nearestParentOfSelectedPoint = t5;
                            indexInParent = nearest[1];
                            minDist = nearest[0];
                        }
                    }
                }
            }
        }

        if (nearestParentOfSelectedPoint != null && indexInParent > -1) {
            nearestParentOfSelectedPoint.setSelectedIndex(indexInParent);
            if (GraphicsUtil.isCtrlLMB(msg)) {
                // Ctrl plus left button also opens the popup for the selected point.
                nearestParentOfSelectedPoint.drawPopup(indexInParent);
            }
        }
    }

    /**
     * Closes the layer.
     * Closes all the contained layers as well.
     */
    public void close() {
        super.close();
        for (Drawable d : drawables) {
            if (d instanceof Layer) {
                Layer lay = (Layer) d;
                lay.close();
                if(lay.pf!= null) {
                    lay.pf.close();
                }
            }

        }
    }

    public double getLatestPointTime() {
        // Starts at 0, so when no visible layer has points, or all times are non-positive, the
        // result is 0.
        double timeLatestPoint = 0;

        for (LayerT5 t5 : layerT5Drawables) {
            if (!t5.isVisible()) continue;
            double thisLayerLatestTime = t5.getLatestPointTime();
            if (thisLayerLatestTime > timeLatestPoint) {
                timeLatestPoint = thisLayerLatestTime;
            }
        }

        return timeLatestPoint;
    }


    public void setTimeWindow(double timeOldest, int mode) {
        // -1 leaves the newest bound open.
        setTimeWindow(timeOldest, -1, mode);
    }

    /**
     * @param timeOldest Oldest time point to be allowed to be added to the layer.
     * @param timeNewest Newest time point to be allowed to be added to the layer.
     * @param mode       The units for the timeNewest and timeOldest; mode 2 makes the window
     *                   relative to the latest point time.
     */

    public void setTimeWindow(double timeOldest, double timeNewest, int mode) {
        if (mode != 2) {
            for (LayerT5 t5 : layerT5Drawables) {
                t5.setTimeWindow(timeOldest, timeNewest, mode);
            }
            activeRelativeToPtTimeWindow = false;
            // Resetting the relative offsets keeps draw() from reapplying the relative window.
            newestRelativeTime = -1;  //ensures time pointer reset
            oldestRelativeTime = -1;
        } else {
            activeRelativeToPtTimeWindow = true;
            // In mode 2 the values are offsets back from the latest point time and are re-resolved
            // on each draw.
            oldestRelativeTime = timeOldest;
            newestRelativeTime = timeNewest;
            updateRelativeToPtTimeWindow();
        }

    }

    private void updateRelativeToPtTimeWindow() {
        double oldest = -1;
        double newest = -1;
        double referenceTime = getLatestPointTime();
        // Example: a latest time of 1000 with an oldest offset of 60 gives 940. A -1 offset stays
        // -1, so that bound stays open.
        oldest = (oldestRelativeTime == -1) ? -1 : referenceTime - oldestRelativeTime;
        newest = (newestRelativeTime == -1) ? -1 : referenceTime - newestRelativeTime;

        for (LayerT5 t5 : layerT5Drawables) {
            t5.setTimeWindow(oldest, newest, 1);
        }
    }

    /**
     * Turns off a time window applied to this layer.
     */
    public void turnOffTimeWindow() {
        activeRelativeToPtTimeWindow = false;
        newestRelativeTime = -1;
        oldestRelativeTime = -1;

        for (LayerT5 t5 : layerT5Drawables) {
            t5.turnOffTimeWindow();
        }
    }


    /**
     * @param showClusters flag to turn on/off drawing cluster
     *                     info at lower zoom levels (zoomLevel less than 5)
     */
    @InternalUseOnly
    public void setShowClusters(boolean showClusters) {
        this.showClusters = showClusters;
        for (LayerT5 t5 : layerT5Drawables) {
            if (showClusters) {
                // Turning clusters off does not reset form regions; only showClusters changes.
                t5.setFormRegions(true);
            }
            t5.setShowClusters(showClusters);
        }
        refresh();
    }

}
