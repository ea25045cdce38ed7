/*
 * Draws vehicles on a layer that always spans the whole globe in longitude and latitude. For each
 * visible vehicle it can draw a footprint for each visible pointing position, labels and symbols
 * at the vehicle's location and site, and a horizon circle. Vehicles are kept in a table keyed by
 * name, and the layer listens to each one, so any change to a vehicle triggers a refresh. Setters
 * for flags, cone settings and alpha refresh the display, and refresh first drops a selection that
 * no longer belongs to any vehicle. Selection picks among every location, site and pointing
 * position, either by pixel distance or by great-arc distance, and a selection switches the
 * colouring to selected and deselected colours.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nxm.sys.inc.Constants;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Transform;
import nxm.sys.lib.Vehicle;
import nxm.sys.lib.Vehicle.Location;
import nxm.sys.lib.Vehicle.PointingPos;

public class LayerVehicle extends Layer implements ChangeListener
{
    // flags ===========================================

    public static final String flagsList="Markers,Horizon,FootPrint,ReadOut";
    public static final int MARKERS = 0x0001;
    public static final int HORIZON = 0x0002;
    public static final int FOOTPRINT = 0x0004;
    public static final int READOUT = 0x0008;
    public static final int LAST_FLAG = READOUT;
    /**
     * Markers, horizon and footprint are on (0x7), and readout is off.
     */
    public static final int DEF_FLAGS = MARKERS | HORIZON | FOOTPRINT;

    /**
     * A shared zero-length array passed to toArray, so getAllLocations returns a Location[]
     * without allocating a template each time.
     */
    public static final Location[] EMPTY_LOCATION_ARRAY = new Location[0];
    
    /**
     * Maps each vehicle name to its Vehicle; key order decides the drawing order and the search
     * order for nearest locations.
     */
    protected final Table vehicles = new Table(2,8);
    /**
     * An index into coneModeList, read and written through Parser, and passed to MP.drawCone as
     * the cone mode.
     */
    protected int coneMode = 1;
    protected boolean coneFill=false;
    /**
     * Either null or one of the objects returned by doGetAllLocations; checkSelection resets it to
     * null on refresh once it no longer matches any vehicle.
     */
    protected Location selected = null;
    protected Color selectColor = Color.red;
    protected Color deselectColor = Color.blue;
    
    protected int conic = 1;
    protected int cdiv = 60;
    /**
     * NaN means each pointing position's own cone angle is used; any other value overrides all of
     * them.
     */
    protected double cangle = Double.NaN;
    /**
     * Passed as the cone range for every footprint cone; a NaN value falls back to 0 in
     * drawVehicle.
     */
    protected double crange = 0;
    protected int flags = DEF_FLAGS;
    /**
     * The alpha applied to the footprint fill colour when coneFill is on; get/setOpaqueness
     * convert it to and from a percentage through MColor.
     */
    protected int fillAlpha = 112;
//-----------------------------------------------------------------------------

    public LayerVehicle()
    {
        this("VEHICLE");
    }
    
    /**
     * Lets subclasses use a different layer name; the start values of -180 and -90 with 15-degree
     * steps match the whole-globe range set in findRange.
     */
    protected LayerVehicle(String name)
    {
        super();
        this.name = name;
        xstart = -180.0;
        xdelta = 15.0;
        frame = 25;
        ystart = -90.0;
        ydelta = 15.0;
        size = 13;
        line.setColor(Color.PINK);
        enable &= ~4;

    }
//-----------------------------------------------------------------------------
//  Implementation of the Layer Class
//-----------------------------------------------------------------------------

    @Override
    public boolean clear()
    {
        // Returns false when there was nothing to remove, so no refresh happens; unlike
        // removeAllVehicles, it does not call vehiclesUpdated.
        if(vehicles.size() == 0)
            return false;
        else
        {
            vehicles.clear(16);
            refresh();
            return true;
        }
    }


    public String getFlags()
    {
        return Parser.mask2s(flagsList, getFlagsMask());
    }

    public void setFlags(String value)
    {
        // The current flags are passed to Parser.mask along with the names being parsed.
        setFlagsMask(Parser.mask(flagsList, value, flags));
    }
    
    public int getFlagsMask()
    {
        return flags;
    }

    public void setFlagsMask(int value)
    {
        // Refreshes only on a real change, so setting the same mask again does not redraw.
        if(value != flags)
        {
            flags = value;
            refresh();
        }
    }

    @Override
    public boolean setFile(PlotFile pf, Table tab, Args MA)
    {
        // The layer takes its data from the vehicle table rather than from a plot file, so the
        // file and table are ignored and success is reported.
        return true;
    }

    // Implement the ChangeListener interface

    @Override
    public void stateChanged(ChangeEvent e)
    {
        Object src = e.getSource();
        // Only vehicles registered through setVehicle have this layer as a listener; an event from
        // any other source is logged and ignored.
        if(vehicles.containsValue(src))
            refresh();
        else
            System.err.println("LayerVehicle: Got change event from unknown source, event=" + e);
    }

    /**
     * Returns the existing vehicle or creates one from the layer's ref; the new vehicle goes
     * through addVehicle, so it gets the current time and this listener.
     */
    public Vehicle useVehicle(String name)
    {
        Vehicle veh = getVehicle(name);
        if(veh==null)
        {
            veh = new Vehicle(ref);
            addVehicle(name,veh);
        }
        return veh;
    }

    @Override
    public double getTime()
    {
        return time;
    }

    @Override
    public void setTime(double value)
    {
        // Every vehicle already in the table gets the new time; vehicles added later pick it up in
        // setVehicle through getTime.
        String[] names = getVehicleNames();
        time = value;
        for(int i = 0; i < names.length; i++)
        {
            getVehicle(names[i]).setTime(time);
        }
    }

    // methods for handling the vehicle in this Layer.
    
    public Table getVehicles()
    {
        return vehicles;
    }

    public String[] getVehicleNames()
    {
        return vehicles.getKeys();
    }

    public void setVehicle(String name, Vehicle vehicle)
    {
        Vehicle veh = getVehicle(name);
        // Compares by identity, so passing the instance already stored does nothing, and passing
        // null removes the entry.
        if(veh != vehicle)
        {
            if(veh != null)
            {
                // The old vehicle is detached from the listener before the new one is stored, so
                // the replaced vehicle can no longer trigger refreshes.
                vehicles.remove(name,16);
                veh.removeChangeListener(this);
            }
            if(vehicle != null)
            {
                // The time is set before this layer becomes a listener, so any change event raised
                // by that call does not reach this layer.
                vehicle.setTime(getTime());
                vehicle.addChangeListener(this);
                vehicles.put(name,vehicle,16);
            }
            // The subclass hook runs before the refresh, as its contract states.
            vehiclesUpdated();
            refresh();
        }
    }
    
    public final void setVehicle(String name, Table tbl)
    {
        // A null table is ignored; otherwise the named vehicle is created if absent and the table
        // values are applied to it.
        if(tbl!=null) useVehicle(name).setValues(tbl);
    }

    public final void setVehiclePoint(String name, String point, Table tbl)
    {
        // Creates both the vehicle and the named pointing position if either is missing, then
        // applies the table to the pointing position.
        if(tbl!=null) useVehicle(name).usePointingPos(point).setValues(tbl);
    }

    public final Table getVehiclePoint(String name, String point)
    {
        Vehicle veh = getVehicle(name);
        // Returns null when either the vehicle or the pointing position is missing.
        PointingPos pnt = veh==null ? null : veh.getPointingPos(point);
        return pnt==null ? null : pnt.toTable();
    }

    public Vehicle getVehicle(String name)
    {
        return (Vehicle)vehicles.get(name);
    }

    public final Table getVehicleTable(String name)
    {
        Vehicle veh = getVehicle(name);
        return veh==null ? null : veh.toTable();
    }

    public final void setVehicleTable(String name,Table tbl)
    {
        setVehicle(name,tbl);
    }
    
    public final void addVehicle(String name, Vehicle vehicle)
    {
        setVehicle(name,vehicle);
    }

    public final void removeVehicle(String name) // remove the vehicle from the table
    {
        setVehicle(name,(Vehicle)null);
    }

    /**
     * Removes all the vehicles from this layer.
     */
    public void removeAllVehicles()
    {
        if(!vehicles.isEmpty())
        {
            vehicles.clear(16);
            vehiclesUpdated();
            refresh();
        }
    }

    /**
     * Called when this layers list of vehicles has been updated.
     * Subclass may override this method to actively update their own
     * display list when the vehicles changes. The refresh request will
     * be triggered automatically after this method have been called.
     */
    protected void vehiclesUpdated() { }
    
    public static final String coneModeList = "Both,Vertical,Horizon";

    public void setConeMode(String mode)
    {
        // The current mode is passed to Parser.find, and the value is stored only if the result
        // differs.
        int val = Parser.find(coneModeList, mode, coneMode, -2, 1);
        if(val != coneMode)
        {
            this.coneMode = val;
            refresh();
        }
    }

    public String getConeMode()
    {
        return Parser.get(coneModeList, coneMode, -2);
    }
    
    public void setConeFill(boolean fill)
    {
        if(fill != coneFill)
        {
            coneFill = fill;
            refresh();
        }
    }
    
    public boolean getConeFill()
    {
        return coneFill;
    }
    
    @Override
    public void findRange()
    {
        // the range always covers the whole globe in lon/lat

        x1 = -180.0;
        x2 = 180.0;
        y1 = -90.0;
        y2 = 90.0;
        z1 = 0.0;
        z2 = 0.0;
        a1 = y1;
        a2 = y2;
    }

    @Override
    public void findFullRange()
    {
        // Delegates to the inherited overload using the layer's plot file field.
        findFullRange(pf);
    }

    protected boolean is(int val)
    {
        return (flags & val) != 0;
    }

    private boolean isVisible(Vehicle veh)
    {
        // A vehicle with no VISIBLE attribute counts as visible; otherwise the attribute's text is
        // tested with StringUtil.isTrue.
        Object vis = veh.getAttribute("VISIBLE");
        return vis==null || StringUtil.isTrue(vis.toString());
    }

    private boolean isVisible(Vehicle.Location loc)
    {
        Object vis = loc.getAttribute("VISIBLE");
        return vis==null || StringUtil.isTrue(vis.toString());
    }

    private boolean isMarked(Vehicle veh)
    {
        Object marked = veh.getAttribute("MARKER");
        // A per-vehicle MARKER attribute overrides the layer-wide MARKERS flag for that vehicle.
        return (marked==null) ? is(MARKERS) : StringUtil.isTrue(marked.toString());
    }
    
    public void setOpaqueness(int percent)
    {
        // The percentage is converted to an alpha through MColor, and setAlpha refreshes only if
        // the alpha changes.
        int val = MColor.pct2alpha(percent);
        setAlpha(val);
    }

    public int getOpaqueness()
    {
        return MColor.alpha2pct(fillAlpha);
    }

    public void setAlpha(int alpha)
    {
        if(alpha != fillAlpha)
        {
            fillAlpha = alpha;
            refresh();
        }
    }
    
    public int getAlpha()
    {
        return fillAlpha;
    }

    @Override
    public void draw(int flag)
    {
        draw(flag, true);
    }

    /**
     * With doVehicles false, only the inherited layer content is drawn; otherwise visible vehicles
     * are drawn after it, in table key order.
     */
    protected void draw(int flag, boolean doVehicles)
    {
        super.draw(flag);
        if (doVehicles)
        {
            String[] names = getVehicleNames();
            for(int v = 0; v < names.length; v++)
            {
                Vehicle veh = getVehicle(names[v]);
                if (isVisible(veh))
                    drawVehicle(veh);
            }
        }
    }

    protected void drawVehicle(Vehicle vehicle)
    {
        // Uses the layer-wide cone angle and range with no position override; a NaN radius means
        // each point's own radius is used.
        drawVehicle(vehicle,null,cangle,crange,Double.NaN);
    }

    protected void drawVehicle(Vehicle vehicle,
        Position pospOR, double cangleOR, double crangeOR, double radiusOR)
    {
        Position pos;
        // pos is the vehicle location, and it is the apex of any cone drawn below.
        Vehicle.Location loc = vehicle.getLocation();
        Vehicle.Location site = vehicle.getSite();
        pos = loc.getPos();
        Line lin, tline;
        String[] keys = vehicle.getPointingPosNames();
        if (is(FOOTPRINT))
        {
            for (int i = 0; i < keys.length; i++)
            {
                PointingPos point = vehicle.getPointingPos(keys[i]);
                if (isVisible(point))
                {
                    // NaN overrides fall back to the pointing position's own values
                    Position posp = pospOR!=null ? pospOR : point.getPos();
                    // x==x is false only for NaN, so each override applies unless it is NaN; for
                    // example, with cangle NaN and a point cone angle of 5, the angle is 5, and a
                    // NaN range gives 0.
                    double angle = cangleOR==cangleOR ? cangleOR : point.getConeAngle();
                    double range = crangeOR==crangeOR ? crangeOR : 0;
                    double radius = radiusOR==radiusOR ? radiusOR : point.getRadius();
                    double[][] footprint = point.getFootprint();
                    // The first available shape is drawn: footprint polygons first, then a circle
                    // of the point's radius, then a cone; a point with none of these gets neither
                    // a shape nor a label.
                    if (angle > 0 || radius > 0 || footprint!=null)
                    {
                        // A copy is used so per-point colour and fill do not change the layer's
                        // base line.
                        tline = line.copy();
                        setLineColor(tline,vehicle,point,"COLOR");
                        if(coneFill)
                        {
                            tline.setType(tline.getTypeInt()|Line.FILL);
                            // The fill reuses the line colour with fillAlpha, so the fill is
                            // translucent in the same hue.
                            tline.setFillColor(MColor.getColor(tline.getColor(),fillAlpha));
                        }
                        if (footprint!=null)
                        {
                            for(int fp=0;fp<footprint.length;fp++)
                                MP.drawLineLonLat(footprint[fp], 0, 3, footprint[fp].length/3, tline);
                        }
                        else if(radius > 0)
                        {
                            MP.drawEllipse(posp.getLon(),posp.getLat(), 0.0, radius, radius, 0.0, -1, tline, true);
                        }
                        else
                        {
                            MP.drawCone(pos,posp,conic,cdiv,angle,range,tline,coneMode,true);
                        }
                        // The label is placed at posp, so an override position moves the label
                        // together with the shape.
                        drawLabel(vehicle,point,tline,posp);
                    }
                }
            }
        }
        
        lin = line.copy();
        // The vehicle's HORIZONCOLOR attribute is used, falling back to its COLOR; with a
        // selection active, this line always gets deselectColor because the point is null.
        setLineColor(lin,vehicle,null,"HORIZONCOLOR");
        // Labels for the location and site appear only for marked vehicles, and drawLabel still
        // skips any that are hidden.
        if (isMarked(vehicle))
        {
            drawLabel(vehicle,loc,lin,null);
            drawLabel(vehicle,site,lin,null);
        }

        // draw horizon
        if(is(HORIZON))
        {
            // A location with a positive radius is drawn as a circle of that radius instead of the
            // horizon computed from its altitude.
            double radius = loc.getRadius();
            if(radius > 0)
            {
                MP.drawEllipse(pos.getLon(),pos.getLat(), 0.0, radius, radius, 0.0, -1, lin, true);
            }
            else
            {
                drawHorizon(pos,lin);
            }
        }
    }

    private void drawLabel(Vehicle vehicle, Vehicle.Location point, Line line, Position posOR)
    {
        // Hidden vehicles or locations get no symbol or label.
        if(!isVisible(vehicle)) return;
        if(!isVisible(point)) return;
        
        String label = point.getLabel();
        Position pos = posOR!=null ? posOR : point.getPos();
        Line tline = line.copy();
        // draw the label
        if(label == null)
            label = "";

        // The colour and symbol are resolved point first, then vehicle, so a pointing position can
        // override its vehicle's look.
        setLineColor(tline,vehicle,point,"COLOR");
        setLineSymbol(tline,vehicle,point);
        // Set after setLineSymbol, so the position's heading replaces any SYMBOLHEADING attribute.
        tline.setSymbolHeading((float)pos.getHeading());

        drawLabel(pos, label, tline);
    }

    protected void drawLabel(Position pos, String label, Line line)
    {
        // Without a graphics context nothing is drawn, and points outside the pixel bounds below
        // are skipped, including their symbol.
        if (MP.gc == null)
            return;
        MPoint pix = MP.getPoint(pos);

        if (pix.x < MP.ix1 || pix.x > MP.ix2)
            return;
        if (pix.y < MP.iy1 || pix.y > MP.iy2)
            return;

        int radius = 0;
        MP.gc.setColor(line.getColor());
        
        if(line.getSymbol() != null)
        {
            // Half the symbol size keeps the text clear of the symbol's edge.
            radius = line.getSymbol().getSize()/2;
            line.getSymbol().draw(pix.x, pix.y, MP.gc);
        }
            
        if(label != null)
        {
            // With left false, the offset is 2 plus radius and the label argument is not used; for
            // example, a symbol of size 10 gives an offset of 7.
            int xoff = getLabelxoffset(radius,false,name);
            if (label.indexOf('\n')<0)
                MP.gc.drawString(label, pix.x + xoff, pix.y + line.getRadius());
            else 
            {
                // Each line of a multi-line label is moved down by the font height times its
                // index, so all lines start at the same x.
                String[] lines = label.split("\n");
                int lineHeight = MP.gc.getFontMetrics().getHeight();
                for (int lineNum=0;lineNum<lines.length;lineNum++)
                {
                    int delta = lineHeight*lineNum;
                    MP.gc.drawString(lines[lineNum], pix.x + xoff, pix.y + line.getRadius()+delta);
                }
            }
        }
    }
    
    private int getLabelxoffset(int radius, boolean left, String label)
    {
        // Returns -1 when there is no graphics context to measure with.
        if (MP.gc == null)
            return -1;
        int xoff=2+radius;
        if (left)
        {
            FontMetrics fm = MP.gc.getFontMetrics();
            // Placing the label on the left uses the negative of the text width plus the gap, so
            // the text ends just before the symbol.
            xoff = -1 * (fm.bytesWidth(label.getBytes(), 0, label.length())+xoff);
        }
        return xoff;
    }
    
    protected void drawPoint(Line lin, MPoint pix, String label)
    {
        if (MP.gc == null)
            return;

        if(pix.x < MP.ix1 || pix.x > MP.ix2)
            return;
        if(pix.y < MP.iy1 || pix.y > MP.iy2)
            return;
        // Draws an X with arms reaching r pixels from the point, with the label at its lower-right
        // corner.
        int r = lin.getRadius();
        MP.gc.drawLine(pix.x - r, pix.y - r, pix.x + r, pix.y + r);
        MP.gc.drawLine(pix.x - r, pix.y + r, pix.x + r, pix.y - r);
        MP.gc.drawString(label, pix.x + r, pix.y + r);
    }
    private void drawHorizon(Position pos, Line line)
    {
        // Draws a circle around the position whose angular radius follows from its altitude.
        MP.drawCircleLonLat(pos.lon, pos.lat, computeHorizonDistance(pos.alt), -1, line);
    }

    public double computeHorizonDistance(double alt)
    {
        double r = Constants.EARTH_EQUATORIAL_RADIUS; // Earth's Equator Radius in meters.
        double d = alt + r;
        // w is the half-angle the Earth subtends seen from altitude alt in metres, and the horizon
        // lies 90-w degrees of arc away; alt equal to the radius gives asin(0.5)=30, so 60
        // degrees; alt 0 gives 0; a negative alt makes asin return NaN.
        double w = Math.asin(r / d);
        return 90.0-Math.toDegrees(w); // angular radius of the horizon in degrees
    }

    protected final Location[] getAllLocations()
    {
        return doGetAllLocations().toArray(EMPTY_LOCATION_ARRAY);
    }

    protected Vector<Location> doGetAllLocations()
    {
        // For each vehicle the order is location, then site, then each pointing position; the
        // capacity of 8 per vehicle is only an initial size.
        Vector<Location> locations = new Vector<Location>(vehicles.size()*8);
        String[] names = getVehicleNames();
        for (int i=0;i<names.length;i++)
        {
            Vehicle veh = getVehicle(names[i]);
            locations.add(veh.getLocation());   // get the location
            locations.add(veh.getSite());       // get the site
            String[] pposNames = veh.getPointingPosNames();
            for (int j=0;j<pposNames.length;j++)
            {
                locations.add(veh.getPointingPos(pposNames[j]));
            }
        }
        return locations;
    }
    
    @Override
    public void refresh()
    {
        // The selection is checked before redrawing, so a location that has been removed is never
        // painted as selected.
        checkSelection();
        super.refresh();
    }
    
    private void checkSelection()
    {
        if(selected!=null && !doGetAllLocations().contains(selected)) selected = null;
    }
    
    public Location getSelected()
    {
        return selected;
    }
    
    public void setSelected(Location location)
    {
        if(selected != location)
        {
            // null is always accepted for clearing; a non-null location must be one of this
            // layer's vehicle locations, or a MidasException is thrown and the selection is kept.
            if(location != null && !doGetAllLocations().contains(location))
                throw new MidasException(getName()+": Invalid location setSelected("+location+
                        "), location does not match any of the vehicles in this layer.");
            selected = location;
            refresh();
        }
    }
    
    public final void clearSelected()
    {
        setSelected(null);
    }
    
    public final Location selectNearest2D(Position position)
    {
        return selectNearest2D(position,-1);
    }
    public final Location selectNearest3D(Position position)
    {
        return selectNearest3D(position,-1);
    }
    
    public final Location selectNearestPoint(Position position)
    {
        return selectNearestPoint(position,-1);
    }

    public final Location getNearest2D(Position position)
    {
        return getNearest2D(position,-1);
    }
    public final Location getNearest3D(Position position)
    {
        return getNearest3D(position,-1);
    }

    public final Location getNearestPoint(Position position)
    {
        return getNearestPoint(position,-1);
    }

    public final Location selectNearest2D(Position position, double range)
    {
        // When nothing lies within the range, getNearest2D returns null and this clears the
        // selection.
        setSelected(getNearest2D(position,range));
        return getSelected();
    }
    
    public final Location selectNearest3D(Position position, double range)
    {
        setSelected(getNearest3D(position,range));
        return getSelected();
    }
    
    public final Location selectNearestPoint(Position position, int range)
    {
        setSelected(getNearestPoint(position,range));
        return getSelected();
    }
    
    public final Location getNearest2D(Position position, double range)
    {
        return getNearest(position,range,true);
    }
    
    public final Location getNearest3D(Position position, double range)
    {
        return getNearest(position,range,false);
    }
    
    public Location getNearestPoint(Position position, int range)
    {
        // A position in frame 0 is converted to geographic coordinates in place, so the caller's
        // object changes.
        if(position.referenceFrame == 0)
            position.car2geo();
        Location[] locations = getAllLocations();
        Location nearest = null;
        // negative range means a default pick radius of 25 pixels
        int lastDist = range<0 ? 25*25 : range*range;
        MPoint pos = MP.getPoint(position);
        int pos_x = pos.x;
        int pos_y = pos.y;
        for(int i=0;i<locations.length;i++)
        {
            MPoint loc = MP.getPoint(locations[i].getPos());
            int loc_x = loc.x;
            int loc_y = loc.y;
            // Candidates outside MP's pixel range are ignored, even when they are close to the
            // position.
            if(MP.isInRange(loc_x,loc_y))
            {
                int dx = pos_x - loc_x;
                int dy = pos_y - loc_y;
                int dist = dx*dx + dy*dy;
                if(dist < lastDist)
                {
                    nearest = locations[i];
                    lastDist = dist;
                }
            }
        }
        return nearest;
    }

    protected Location getNearest(Position position, double range, boolean twoD)
    {
        if(position.referenceFrame == 0)
            position.car2geo();
        Location[] locations = getAllLocations();
        Location nearest = null;
        // A negative range accepts any distance, and <= means that of tied candidates the later
        // one wins.
        double lastDist = range<0 ? Double.MAX_VALUE : range;
        Position pos = newPos(position,twoD);
        for(int i=0;i<locations.length;i++)
        {
            // In 2D mode the candidate is copied with altitude 0, so only latitude and longitude
            // affect the great-arc distance.
            Position loc = newPos(locations[i].getPos(),twoD);
            double dist = Transform.greatArc(position, loc);
            pos.car2geo();
            if(dist <= lastDist)
            {
                nearest = locations[i];
                lastDist = dist;
            }
        }
        return nearest;
    }

    private Position newPos(Position pos, boolean twoD)
    {
        // Position.fromGeo takes altitude, latitude, longitude in that order.
        if(twoD)
            return Position.fromGeo(0, pos.lat, pos.lon);
        else
            return Position.fromGeo(pos.alt, pos.lat, pos.lon);
    }

    private Object getAttr(String name, Vehicle veh, Location point, Object def)
    {
        // Lookup order is the point's attributes, then the vehicle's, then def; a null point skips
        // straight to the vehicle.
        Object val = (point==null) ? null : point.getAttributes().getO(name);
        if(val == null)
            val = veh.getAttributes().getO(name);
        if(val == null)
            val = def;
        return val;
    }
    
    private void setLineColor(Line line, Vehicle veh, Location point, String name)
    {
        Location sel = getSelected();
        // Without a selection, the named attribute is used with COLOR as fallback; with a
        // selection, only the selected point gets selectColor and everything else gets
        // deselectColor.
        if(sel == null)
        {
            Object val = getAttr(name,veh,point,null);
            if(val == null)
                val = getAttr("COLOR",veh,null,null); // default color
            if(val != null)
                line.setColor(val);
        }
        else if(sel == point)
            line.setColor(selectColor);
        else
            line.setColor(deselectColor);
    }
    
    private void setLineSymbol(Line line, Vehicle veh, Location point)
    {
        // Each symbol attribute is resolved point-then-vehicle, and only the attributes found
        // change the copied line.
        Object symbol = getAttr("SYMBOL",veh,point,null);
        Object size = getAttr("SYMBOLSIZE",veh,point,null);
        Object fill = getAttr("SYMBOLFILL",veh,point,null);
        Object hdg = getAttr("SYMBOLHEADING",veh,point,null);

        if(symbol!=null)
            line.setSymbol(symbol);
        if(size!=null)
            line.setSymbolSize(Convert.o2l(size));
        if(fill!=null)
            line.setSymbolFill(Convert.o2z(fill));
        if(hdg!=null)
            line.setSymbolHeading(Convert.o2f(hdg));
    }

    public int getConic()
    {
        return conic;
    }
    
    public void setConic(int value)
    {
        // Unlike the flag and fill setters, this setter refreshes even when the value is
        // unchanged, as do the other three cone setters below.
        conic = value;
        refresh();
    }

    public int getConeDiv()
    {
        return cdiv;
    }

    public void setConeDiv(int value)
    {
        cdiv = value;
        refresh();
    }

    public double getConeAngle()
    {
        return cangle;
    }

    public void setConeAngle(double value)
    {
        // Setting NaN brings back each pointing position's own cone angle.
        cangle = value;
        refresh();
    }

    public double getConeRange()
    {
        return crange;
    }

    public void setConeRange(double value)
    {
        // The value is used as the range for every cone; NaN makes drawVehicle fall back to 0.
        crange = value;
        refresh();
    }

}
