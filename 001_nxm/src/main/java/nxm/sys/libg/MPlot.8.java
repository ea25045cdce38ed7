package nxm.sys.libg;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.util.Map;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener
{
@InternalUseOnly("since 3.3.1") public int view = 0;
@Deprecated public int options = 0;
public double rx1; 
public double rx2;
public double ry1;
public double ry2;
public double rz1; 
public double rz2;
public double orx1; 
public double orx2; 
public double ory1; 
public double ory2; 
public double orz1; 
public double orz2;
@Deprecated public double frx1; 
@Deprecated public double frx2; 
@Deprecated public double fry1; 
@Deprecated public double fry2; 
@Deprecated public double frz1; 
@Deprecated public double frz2; 
private boolean zoomKeep = false; 
private boolean zoomed = false; 
@InternalUseOnly public Table viewLimits; 
private Line lastLine;
private Color lastColor;
private Layer baseLayer;
// zoom history stack: 7 values (rx1, rx2, ry1, ry2, rz1, rz2, view) per level
private double rstk[] = new double[105];
private Image images[] = new Image[16];
private Image dbimage;
@InternalUseOnly("since 3.5.1") public KeyVector layers;
@InternalUseOnly("since 3.5.1") public KeyVector features;
private boolean needRefresh;
private boolean unitsInit = false;
private int level, lastLevel; 
private FeatureGroupMap featureGroups;
private LayerDrawable layerDrawable = null;
private double llc_orx1 = MPlot.LONGITUDE_DEFAULT_MAX;
private double llc_orx2 = MPlot.LONGITUDE_DEFAULT_MIN;
private boolean dragboxAdjustment = false;
private int wmsLayerCnt;

public boolean zoom(Object rxy, int mode, boolean history)
{
    // Each history level takes 7 slots of rstk, and rstk holds 105 = 15 * 7 values, so only levels
    // 0 through 14 can be saved. At level 15 the zoom is refused.
    if (this.level >= 15)
        return false;

    double x1 = rx1, x2 = rx2, y1 = ry1, y2 = ry2,
        lon1 = -180.0, lon2 = 180.0,
        lat1 = -90.0, lat2 = 90.0;

    // mode 0 zooms both axes (bit 1 = X, bit 2 = Y)
    if (mode == 0) mode = 3;
    boolean xZoom = (mode & 1) != 0;
    boolean yZoom = (mode & 2) != 0;
    boolean cutOffZoomToVisibleArea = false;

    if      (rxy instanceof DragBox)
    {
        dragboxAdjustment = true;
        DragBox dragbox = (DragBox) rxy;
        cutOffZoomToVisibleArea = true;

        if (view == 13)
        {
            x1 = dragbox.getGeoXMin();
            x2 = dragbox.getGeoXMax();
            y1 = dragbox.getGeoYMin();
            y2 = dragbox.getGeoYMax();

            lon1 = dragbox.getXMin();
            lon2 = dragbox.getXMax();
            lat1 = dragbox.getYMin();
            lat2 = dragbox.getYMax();
        }
        else
        {
            x1 = dragbox.getXMin();
            x2 = dragbox.getXMax();
            y1 = dragbox.getYMin();
            y2 = dragbox.getYMax();
        }
    }
    else if (rxy instanceof Data || rxy instanceof double[])
    {
        x1 = Convert.o2d(rxy,0,rx1);
        x2 = Convert.o2d(rxy,1,rx2);
        y1 = Convert.o2d(rxy,2,ry1);
        y2 = Convert.o2d(rxy,3,ry2);

        if (view == 13)
        {
            lon1 = Convert.o2d(rxy, 4, -180.0);
            lon2 = Convert.o2d(rxy, 5,  180.0);
            // Index 6 holds the upper latitude and index 7 the lower one. This is the reverse of
            // the X and Y pairs.
            lat1 = Convert.o2d(rxy, 7,  -90.0);
            lat2 = Convert.o2d(rxy, 6,   90.0);
        }
    }
    else
    {
        Table tab = Convert.o2t(rxy);
        if (tab != null)
        {
            // The XMIN-style keys take precedence over the X1-style keys. If neither key is
            // present, the current range is kept.
            x1 = tab.getD("XMIN", tab.getD("X1", rx1));
            x2 = tab.getD("XMAX", tab.getD("X2", rx2));
            y1 = tab.getD("YMIN", tab.getD("Y1", ry1));
            y2 = tab.getD("YMAX", tab.getD("Y2", ry2));
        }
    }

    // This is captured before any switch to view 12 below, so the history keeps the view that was
    // in effect before this zoom.
    int oldView = this.view;
    if (this.view == 13 && (this.options & 0x1000) != 0)
    {
        double LIMIT = 15;
        // With LIMIT 15, this gives 162.5 for longitude and 72.5 for latitude.
        double LON_LIMIT = 180 - LIMIT - 2.5; 
        double LAT_LIMIT =  90 - LIMIT - 2.5; 

        // A box at most 15 degrees on each side, with no edge beyond those limits, switches to
        // view 12 and uses the lon/lat box directly. For example, lon 10..20 and lat 40..50
        // qualifies, but lat 70..80 does not.
        if (Math.abs(lon1 - lon2) <= LIMIT && Math.abs(lat1 - lat2) <= LIMIT
                && !(Math.abs(lon1) > LON_LIMIT || Math.abs(lon2) > LON_LIMIT || Math.abs(lat1) > LAT_LIMIT || Math.abs(lat2) > LAT_LIMIT))
        {
            this.setView(12, false);

            x1 = lon1;
            x2 = lon2;
            y1 = lat1;
            y2 = lat2;
        }
    }

    // Only a DragBox sets cutOffZoomToVisibleArea, so typed ranges are never clipped here.
    if (this.isLatLonView() && cutOffZoomToVisibleArea)
    {

        double zoomBoundXMin = Math.max(Math.min(this.rx1, this.rx2), Math.min(this.orx1, this.orx2));
        double zoomBoundXMax = Math.min(Math.max(this.rx1, this.rx2), Math.max(this.orx1, this.orx2));
        double zoomBoundYMin = Math.max(Math.min(this.ry1, this.ry2), Math.min(this.ory1, this.ory2));
        double zoomBoundYMax = Math.min(Math.max(this.ry1, this.ry2), Math.max(this.ory1, this.ory2));

        // A box lying wholly outside the overlap of the current and outer ranges is rejected, and
        // no history is pushed.
        if ((xZoom && (x2 < zoomBoundXMin || x1 > zoomBoundXMax)) || (yZoom && (y2 < zoomBoundYMin || y1 > zoomBoundYMax)))
            return false;

        // Saves the outer X range at the first zoom, so unzoom can restore it when returning to
        // level 0 in view 14.
        if (this.level == 0 && this.view == 14)
        {
            llc_orx1 = orx1;
            llc_orx2 = orx2;
        }

        x1 = Math.max(x1, Math.max(this.rx1, this.orx1));
        x2 = Math.min(x2, Math.min(this.rx2, this.orx2));
        y1 = Math.max(y1, Math.max(this.ry1, this.ory1));
        y2 = Math.min(y2, Math.min(this.ry2, this.ory2));
    }

    if (history)
    {
        lastLevel = level;
        int i = this.level * 7;

        // At level 0 after an earlier zoom, slot 0 keeps its saved ranges so the original extent
        // survives. The view is always recorded.
        if (this.level > 0 || !zoomed)
        {
            rstk[i+0] = rx1;
            rstk[i+1] = rx2;
            rstk[i+2] = ry1;
            rstk[i+3] = ry2;
            rstk[i+4] = rz1;
            rstk[i+5] = rz2;
        }

        rstk[i+6] = oldView;
        this.level++;
        lastLevel = this.level;
    }

    if (xZoom)
    {
        // The zoomed range is stored in ascending order whatever order the box gave.
        this.rx1 = Math.min(x1,x2);
        this.rx2 = Math.max(x2,x1) ;
        this.setUserLimits("X1", this.rx1, false);
        this.setUserLimits("X2", this.rx2, false);
    }

    if (yZoom)
    {
        this.ry1 = Math.min(y1,y2);
        this.ry2 = Math.max(y2,y1) ;
        this.setUserLimits("Y1", this.ry1, false);
        this.setUserLimits("Y2", this.ry2, false);
    }

    setup();
    return true;
}

/**
 * In view 11, this moves the X window back inside the outer range and keeps its width. For
 * example, outer -180..180 with rx 100..220 becomes 60..180. A window wider than the outer range
 * is centred instead: a width of 400 over 360 gives -200..200. Y is handled the same way in views
 * 11 and 14.
 */
private void shiftMoreLatLonMap()
{ 

    double xRange       =           rx2  -           rx1;
    double yRange       =           ry2  -           ry1;
    double xOuterRange  = this.orx2  - this.orx1 ;
    double yOuterRange  = this.ory2  - this.ory1 ;

    boolean xRangeNotFull = xRange < xOuterRange;
    boolean yRangeNotFull = yRange < yOuterRange;

    if (this.view == 11)
    {
        if (xRangeNotFull)
        {
            if (rx2 > this.orx2)
            {
                rx1 =  this.orx2 - xRange;
                rx2 =  this.orx2;
            }
            else if (rx1 < this.orx1)
            {
                rx1 =  this.orx1;
                rx2 =  this.orx1 + xRange;
            }
        }
        else
        {
            double margin = (xRange - xOuterRange) / 2;

            rx1 =  this.orx1 - margin;
            rx2 =  this.orx2 + margin;
        }
    }

    if (this.view == 11 || this.view == 14)
    {
        if (yRangeNotFull)
        {
            if (ry2 > this.ory2)
            {
                ry1 =  this.ory2 - yRange;
                ry2 =  this.ory2;
            }
            else if (ry1 < this.ory1)
            {
                ry1 =  this.ory1;
                ry2 =  this.ory1 + yRange;
            }
        }
        else
        {
            double margin = (yRange - yOuterRange) / 2;

            ry1 =  this.ory1 - margin;
            ry2 =  this.ory2 + margin;
        }
    }

}

public boolean unzoom()
{
    return this.unzoom(level-1);
}

public boolean unzoom(int newlevel)
{
    return this.unzoom(newlevel, false);
}

/**
 * Restores the ranges saved at slot newlevel. Nothing happens unless newlevel is below the current
 * level. With doReset set, the saved view is not reapplied.
 */
private boolean unzoom(int newlevel, boolean doReset)
{
    if (this.level > 0 && this.level > newlevel)
    {
        lastLevel = this.level;
        this.level = newlevel;
        int i = this.level * 7;
        this.rx1 = rstk[i+0];
        this.rx2 = rstk[i+1];
        this.ry1 = rstk[i+2];
        this.ry2 = rstk[i+3];
        this.rz1 = rstk[i+4];
        this.rz2 = rstk[i+5];

        if (this.view == 14)
        {
            if (this.level <= 0)
            {
                this.rx1 = this.orx1 = llc_orx1;
                this.rx2 = this.orx2 = llc_orx2;
                this.ry1 = this.ory1;
                this.ry2 = this.ory2;
            }

            reset(-1);
        }

        this.viewLimits.clear();
        setup();

        // When setView reports false, refresh is called so the restored ranges are still drawn.
        if (!doReset && setView((int)rstk[i+6], false) == false)
            refresh();

        lastLevel = this.level; 

        return true;
    }

    return false;
}

public void addLayer(String name, Layer layer)
{
    // Names are upper-cased here and in removeLayer, so lookups match regardless of the caller's
    // case.
    layer.setName(name.toUpperCase());
    this.addLayer(layer);
}

public void addLayer(Layer layer) 
{
    layer.setMPlot(this);

    if (layerDrawable == null && layer instanceof LayerDrawable)
        layerDrawable = (LayerDrawable) layer;

    String parentName = layer.getGroup();

    if (parentName != null && parentName.isEmpty() == false)
    {
        // A layer whose group names an existing layer is nested in that drawable and never enters
        // the layers table. An unknown group falls back to top level.
        LayerDrawable parent = (LayerDrawable) this.layers.get(parentName);

        if (parent != null)
        {
            parent.addDrawable(layer);

            if (this.baseLayer == null)
                layer.makeBaseLayer();
        }
        else
        {
            this.addToLayersArray(layer);
        }
    }
    else
    {
        this.addToLayersArray(layer);
    }

    if (zoomKeep == false)
        this.reset(-1);

    // Units are taken only once, from the first layer that is a base layer when it is added.
    if (this.unitsInit == false && layer.isBaseLayer())
    {
        this.setXYZUnits(layer.getXUnits(), layer.getYUnits(), layer.getZUnits(), true);
        unitsInit = true;
    }
}

private void addToLayersArray(Layer lay)
{
    this.layers.put(lay.name, lay);

    if (lay.getClassName().equals("LayerWMS")) wmsLayerCnt++;

    // A layer becomes base only if there is no base yet or it replaces the base of the same name,
    // and only once at least two layers exist.
    if ((this.baseLayer == null || (this.baseLayer != null && this.baseLayer.name.equals(lay.name))) && this.layers.size() >= 2)
        lay.makeBaseLayer();
}

public void removeLayer(String name)
{
    if (name == null) return;
    name = name.toUpperCase();

    // GRID can never be removed.
    if (name.equals("GRID")) return;

    Layer lay = (Layer) this.layers.get(name);

    // Removing the base layer drops archived frames and clears baseLayer. The next qualifying
    // layer added can then become base.
    if (lay != null && lay.isBaseLayer())
    {
        this.nullArchivedFrames();
    }

    if (lay != null)
    {
        if ("LayerWMS".equals(lay.getClassName())) wmsLayerCnt--;
        lay.close();
    }

    if (lay != null && lay.isBaseLayer())
        this.baseLayer = null;

    this.layers.remove(name);

    if (zoomKeep == false)
        this.reset(-1);
}

public void addFeature(String name, Feature feature)
{
    feature.setName(name.toUpperCase());
    this.addFeature(feature);
}

public void addFeature(Feature feature) 
{
    Layer lay = this.getBaseLayer();
    PlotFile pf = null;

    if (lay != null)
        pf = lay.pf;

    // This only warns; the feature is still added.
    if (lay != null && lay.typeClass == 1 && feature.isType(2) && pf != null && this.getOption(2048) && lay.frame < lay.pf.getSize())
    {
        double elems = lay.pf.getSize();
        int frames   = lay.frame;

        Shell.warning("FrameSize=" + frames + " and No. of Elements=" + elems
            + ". When using '/ALL' switch, Data Features on Layer 1D plots do not display if frame size is less than number of elements in file"
            + ". Use '/FS=' to increase frame size greater than "
            + elems + ", if possible.");
    }

    feature.setPlot(this);

    Layer featLayer = feature.getLayer();    

    // Features placed on a LayerDrawable live in that drawable, not in the features table.
    // removeFeature cannot find them there.
    if (featLayer instanceof LayerDrawable)
         ((LayerDrawable) featLayer).addDrawable(feature);
    else features.put(feature.getName().toUpperCase(), feature);

    needRefresh = true;
}

public void addFeatureToGroup(Feature feature)
{
    String groupName = feature.getGroup();

    // A feature without a group is not added to any group.
    if (groupName == null)
    {
        Shell.warning("Feature need group name to added to FeatureGroup " + feature);
    }
    else if (this.featureGroups.get(feature.getGroup()) != null)
    {
        this.featureGroups.addFeatureToGroup(feature, this.featureGroups.get(feature.getGroup()));
    }
    else
    {
        this.featureGroups.addFeatureToGroup(feature, new FeatureGroup(feature));
    }
}

@InternalUseOnly
public void moveFeatureToGroup(String oldGroup, Feature feature)
{
    this.featureGroups.moveFeatureToGroup(oldGroup, feature);
}

@InternalUseOnly
public void moveAllFeatures(String oldGroup, String newGroup)
{
    this.featureGroups.moveAllFeatures(oldGroup, newGroup);
}

@InternalUseOnly
public Map<String, FeatureGroup> getFeatureGroups()
{
    return this.featureGroups;
}

public void addFeature(Table tfeats) 
{
    Table.Iterator ti = tfeats.iterator();
    for (int i = 0; i < ti.size; i++)
    {
        this.addFeature((Feature)ti.values[i]);
    }
}

public void removeFeature(String name)
{
    name = name.toUpperCase();

    Feature feature = (Feature) this.features.get(name);
    if (feature == null) return;

    if (feature.getGroup() != null && !feature.getGroup().isEmpty())
    {
       FeatureGroup fg = this.featureGroups.get(feature.getGroup());
       if (fg != null)
           fg.removeFeature(feature);
    }

    this.features.remove(name);

    this.refresh();
}

public void removeAllFeatures()
{
    this.features.clear();
    this.featureGroups.clear();
    this.refresh();
}

public void loadFeatures(String filename)
{
    FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);

    TextFile tf = new TextFile(fnFilename);
    Table t = new Table();
    t.fromTextFile(tf);

    this.loadFeatures(t);
}

public void loadFeatures(Table table)
{
    Table.Iterator ti = table.iterator();
    for (int i = 0; i < ti.size; i++)
    {
        Table ft = Convert.o2t(ti.values[i]);
        Feature f = new Feature(ft);
        this.addFeature(f);
    }
}

public void saveFeatures(String filename)
{
    // ".tbl" is added only when the name contains no dot at all. For example, "out" becomes
    // "out.tbl".
    if (filename.indexOf( '.') < 0)
        filename += ".tbl";

    Table ft = new Table();

    for (int i = 0; i < this.features.size(); i++)
    {
        Feature f = (Feature) features.get(i);
        ft.put(f.getName(), f.toTable());
    }

    FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
    TextFile tf = new TextFile(fnFilename);
    ft.toTextFile(tf);
    Shell.info("Saved FEATURES to: " + tf.getURL());
}

/**
 * images holds one cached image per zoom level. A negative n clears all 16. When unzooming, the
 * images from lastLevel down to level+1 are cleared. Otherwise only images[n] is cleared.
 */
public void reset(int n)
{
    boolean unzooming = this.level < lastLevel;

    boolean imgnulled = false;

    if (n < 0)
    {
        for (int i = 0; i < this.images.length; i++)
            images[i] = null;
    }
    else if (unzooming)
    {
        for (int i = lastLevel; i > this.level; i--)
            images[i] = null;
    }
    else images[n] = null;

    dbimage = null;

    if (unzooming && n >= 0 && images[n] != null)
        imgnulled = true;
}

public void resetForRefresh()
{
    if ((options & 1) == 0)
    {
        // Index 0 is skipped, and layers are reset only when options bit 1 is clear.
        for (int i = 1; i < layers.size(); i++)
            ((Layer) layers.get(i)).reset();
    }
}

/**
 * Flag 1 draws, flag 2 keeps only drawables where inbs is set, and flag 4 keeps only the others;
 * if both are set, flag 4 wins. Flag 8 draws even when filtered out. The return value reports the
 * filter result, not whether drawing happened.
 */
boolean doDraw(Drawable d, int drawmode, int flags)
{
    if (d == null) return false;

    int en = d.getEnable();

    // enable bit 1: drawable is enabled
    if ((en & 1) == 0)
    {
        // A disabled drawable is still marked refreshed during a draw pass, so it is not requested
        // again.
        if ((flags & 1) != 0)
            d.clearNeedRefresh();

        return false;
    }

    boolean doit = true;
    boolean inbs = (this.options & 1) != 0 && (en & 4) != 0;

    if ((flags & 2) != 0)
        doit = inbs;

    if ((flags & 4) != 0)
        doit = !inbs;

    if ((flags & 1) != 0 && (doit || (flags & 8) != 0))
    {
        // Cached line and colour state is cleared so settings do not carry over from the previous
        // drawable.
        lastColor = null;
        lastLine = null;
        if (drawmode == 0)
            d.reset();
        d.draw(drawmode);
    }

    return doit;
}

public void findRange()
{
    // Index 0 counts toward the range only in view 13.
    int istart = 1;
    if (view == 13)
        istart = 0;

    for (int i = istart; i < this.layers.size(); i++)
    {
        Layer layer = (Layer) this.layers.get(i);

        // Flags 0 only test the enable bit. Nothing is drawn.
        if (!doDraw(layer, 0, 0)) continue;

        layer.rescale();

        // The first layer seeds the outer range, and later layers only widen it.
        if (i == istart)
        {
            this.orx1 = layer.x1;
            this.orx2 = layer.x2;
            this.ory1 = layer.y1;
            this.ory2 = layer.y2;
            this.orz1 = layer.z1;
            this.orz2 = layer.z2;
        }
        else
        {
            if (layer.x1 < this.orx1) this.orx1 = layer.x1;
            if (layer.x2 > this.orx2) this.orx2 = layer.x2;
            if (layer.y1 < this.ory1) this.ory1 = layer.y1;
            if (layer.y2 > this.ory2) this.ory2 = layer.y2;
            if (layer.z1 < this.orz1) this.orz1 = layer.z1;
            if (layer.z2 > this.orz2) this.orz2 = layer.z2;
        }

        layer.findFullRange();

        if (i == istart)
        {
            this.frx1 = layer.fx1;
            this.frx2 = layer.fx2;
            this.fry1 = layer.fy1;
            this.fry2 = layer.fy2;
            this.frz1 = layer.fz1;
            this.frz2 = layer.fz2;
        }
        else
        {
            if (layer.fx1 < this.frx1) this.frx1 = layer.fx1;
            if (layer.fx2 > this.frx2) this.frx2 = layer.fx2;
            if (layer.fy1 < this.fry1) this.fry1 = layer.fy1;
            if (layer.fy2 > this.fry2) this.fry2 = layer.fy2;
            if (layer.fz1 < this.frz1) this.frz1 = layer.fz1;
            if (layer.fz2 > this.frz2) this.frz2 = layer.fz2;
        }

        // Option 0x800 replaces the outer range with the full data range.
        if ((this.options & 0x800) != 0)
        {
            this.orx1 = this.frx1;
            this.orx2 = this.frx2;
            this.ory1 = this.fry1;
            this.ory2 = this.fry2;
            this.orz1 = this.frz1;
            this.orz2 = this.frz2;
        }
    }

    if (this.view == 10)
    {
        // View 10 uses a square centred on the origin. For example, ory -3..5 gives -5..5 on both
        // axes.
        double r = Math.max(Math.abs(this.ory1), Math.abs(this.ory2));
        this.orx1 = -r;
        this.orx2 =  r;
        this.ory1 = -r;
        this.ory2 =  r;
    }
}
}
