/*
 * Plots one field of each record against another as an XY layer, reading either a type 3000
 * DataFile or a ListFile. setFile finds the X, Y and optional label subrecords, stores their byte
 * offsets and format characters, and loads the data buffer. process then unpacks every record into
 * interleaved x,y pairs in dbuf, plus label strings when a label subrecord exists. findRange scans
 * dbuf for the plot extent, and draw renders the pairs as one line and can label each point. The
 * offsets and formats must be set by setFile before process runs, and dbuf must be filled before
 * findRange or draw reads it.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

public class LayerXY extends Layer
{
    /**
     * Interleaved point buffer: x of record i at index 2*i and y at 2*i+1. It is reused across
     * calls and grown only when it is shorter than 2*ndata.
     */
    public double dbuf[];

    private int colorIndex;

    /**
     * Byte offsets of each subrecord inside a single record. A field of record i is read at
     * i*data.bpe plus the offset.
     */
    private int xOffset, yOffset, nOffset; // Subrecord offsets
    /**
     * The second character of a subrecord's format. 'D' selects the direct double path in
     * data2daXY, and ' ' marks a subrecord the ListFile scan did not find.
     */
    private char xFormat, yFormat, nFormat; // Record format character types  (see getBPA)
    private String tag;
    private Color colors[];
    private String names[];
    /**
     * Minima from data2daXY, computed only for 'D' columns. Any other column leaves its minimum at
     * Double.MAX_VALUE.
     */
    private double xMin, yMin;
    private double xlMin, ylMin;
    /**
     * True while a column still needs per-element conversion through Convert.data2d rather than
     * unpackD.
     */
    private boolean xnotDouble = true;
    private boolean ynotDouble = true;

    // True when a name subrecord was found for labelling points
    private boolean haveNames = false;

    public LayerXY()
    {
        super();
        line.setColor(MColor.getColorByIndex(1));
        // Clearing bit 2 of enable keeps draw from writing point labels until that bit is set
        // again.
        enable &= (~2);
        name = "XY";
    }

    public void setXRecName(String name)
    {
    }

    public void setX(String name)
    {
        setXRecName(name);
    }

    public void setYRecName(String name)
    {
    }

    public void setY(String name)
    {
        setYRecName(name);
    }

    @Override
    public boolean setFile(PlotFile pf, Table tab, Args MA)
    {
        setFile(pf);
        boolean returnStatus = false;
        // The whole file size is used as the transfer length, so getDataBuffer returns every
        // record in one buffer.
        int xferLength = (int) pf.getSize();
        if (pf instanceof DataFile)
        {
            DataFile dataFile = (DataFile) pf;
            if (dataFile.typeClass == 3)
            {
                Object xRec = tab.getKey("X");
                Object yRec = tab.getKey("Y");
                // NAME is optional. setColumns turns labels on only when findRec returns an index
                // of 0 or more.
                Object nRec = tab.containsKey("NAME") ? tab.getKey("NAME") : "";
                if (xRec != null && yRec != null)
                {
                    String xRecName = "" + xRec;
                    String yRecName = "" + yRec;
                    String nRecName = "" + nRec;
                    int xRecIndex = dataFile.findRec(xRecName);
                    int yRecIndex = dataFile.findRec(yRecName);
                    int nRecIndex = dataFile.findRec(nRecName);
                    if (xRecIndex >= 0 && yRecIndex >= 0)
                    {
                        setColumns(xRecIndex, yRecIndex, nRecIndex, dataFile);
                        setXAxis(0., 1.);
                        setYAxis(0., 1.);
                        Data dat = dataFile.getDataBuffer(xferLength);
                        // setSize runs before names is allocated so that a colormap is picked for
                        // more than one record. names gets one slot per record for data2names.
                        setSize(dat.size);
                        names = new String[dat.size];
                        setData(dat);
                    }
                    else
                    {
                        warning("Unable to find X record '" + xRecName + "' and/or Y record '" + yRecName + "' in header");
                    }
                }
                else
                {
                    warning("Need an X=TAG and Y=TAG for XY plot");
                }
            }
            else
            {
                warning("LayerXY plot for type 3000 file only");
            }
        }
        else if (pf instanceof ListFile)
        {
            ListFile lf = (ListFile) pf;
            String xRecName = tab.getS("X", "X");
            String yRecName = tab.getS("Y", "Y");
            // If no LABEL key is given, the label subrecord is looked up as "NAME".
            String nRecName = tab.getS("LABEL", "NAME");
            tag = pf.getTag();
            name = tag;
            // Resets state from any earlier file. The ' ' format means "not found yet" and gates
            // the offset accumulation below.
            xOffset = yOffset = nOffset = 0;
            xFormat = yFormat = nFormat = ' ';
            haveNames = false;
            for (int i = 0; i < lf.getRecordDefCount(); i++)
            {
                Table recDef = lf.getRecordDef(i);
                // A definition without FORMAT counts as "XA". Its second character becomes the
                // stored format type.
                String fmt = recDef.getS("FORMAT", "XA");
                if (xRecName.equals(recDef.getS("NAME")))
                {
                    xFormat = (fmt.charAt(1));
                    // An explicit OFFSET overrides the running sum; otherwise the sum built so far
                    // is kept.
                    xOffset = recDef.getL("OFFSET", xOffset);
                }
                if (yRecName.equals(recDef.getS("NAME")))
                {
                    yFormat = (fmt.charAt(1));
                    yOffset = recDef.getL("OFFSET", yOffset);
                }
                if (nRecName.equals(recDef.getS("NAME")))
                {
                    haveNames = true;
                    nFormat = (fmt.charAt(1));
                    nOffset = recDef.getL("OFFSET", nOffset);
                }
                // Accumulate offsets until the subrecord has been found
                if (xFormat == ' ')
                {
                    // The match test runs before this step, so the matched definition's own width
                    // is never added. For example, if the first definition takes 8 bytes and the
                    // second is X, xOffset ends at 8.
                    xOffset += Data.getBPA(fmt);
                }
                if (yFormat == ' ')
                {
                    yOffset += Data.getBPA(fmt);
                }
                if (nFormat == ' ')
                {
                    nOffset += Data.getBPA(fmt);
                }
            }
            // A missing subrecord only produces a warning. Loading continues with that format left
            // as ' '.
            if (xFormat == ' ')
            {
                warning("LayerXY Can not find subrecord '" + xRecName + "' in " + this);
            }
            if (yFormat == ' ')
            {
                warning("LayerXY Can not find subrecord '" + yRecName + "' in " + this);
            }
            if (nFormat == ' ')
            {
                warning("LayerXY Can not find subrecord '" + nRecName + "' in " + this);
            }
            setXAxis(0., 1.);
            setYAxis(0., 1.);
            Data dat = pf.getDataBuffer(xferLength);
            setSize(dat.size);
            names = new String[dat.size];
            setData(dat);
        }
        return returnStatus;
    }

    @Override
    public void process()
    {
        // Zeroing first means findRange and draw see no points when no data is loaded.
        ndata = 0;
        if (data != null)
        {
            ndata = data.size;
            // The result is assigned back because data2daXY may return a newly allocated, larger
            // array.
            dbuf = data2daXY(data, ndata, dbuf, MP.mode);
            if (haveNames)
            {
                data2names(data, ndata, dbuf, MP.mode);
            }
            // The axes are rebased on the minima that data2daXY just computed.
            setXAxis(xMin, 1.);
            setYAxis(yMin, 1.);
        }
    }

    /**
     * Fills dbuf column by column. 'D' columns are unpacked directly and also give xMin or yMin.
     * Other columns are converted by format character. Modes 7 and 8 then log-scale y.
     */
    private double[] data2daXY(Data data, int ndata, double dbuf[], int mode)
    {
        double dbuftemp[] = new double[ndata];
        // The scale is only applied in modes 7 and 8 below.
        double scale = setScale(data, mode);
        // Starting at MAX_VALUE lets the first unpacked value always replace the minimum.
        yMin = Double.MAX_VALUE;
        xMin = Double.MAX_VALUE;
        setxnotDouble(true);
        setynotDouble(true);
        // For example, 100 records need 200 slots. A shorter or null buffer is replaced, and a
        // longer one is reused as is.
        if (dbuf == null || dbuf.length < (ndata * 2))
        {
            dbuf = new double[ndata * 2];
        }
        if (xFormat == 'D')
        {
            for (int i = 0; i < ndata; i++)
            {
                dbuftemp[i] = data.unpackD(i * data.bpe + xOffset);
            }
            for (int i = 0; i < ndata; i++)
            {
                if (dbuftemp[i] < xMin)
                {
                    xMin = dbuftemp[i];
                }
            }
            for (int i = 0; i < ndata; i++)
            {
                dbuf[(i * 2)] = dbuftemp[i];
            }
            setxnotDouble(false);
        }
        if (yFormat == 'D')
        {
            for (int i = 0; i < ndata; i++)
            {
                dbuftemp[i] = data.unpackD(i * data.bpe + yOffset);
            }
            for (int i = 0; i < ndata; i++)
            {
                if (dbuftemp[i] < yMin)
                {
                    yMin = dbuftemp[i];
                }
            }
            for (int i = 0; i < ndata; i++)
            {
                dbuf[(i * 2) + 1] = dbuftemp[i];
            }
            setynotDouble(false);
        }
        if (getxnotDouble())
        {
            for (int i = 0; i < ndata; i++)
            {
                dbuf[(2 * i)] = Convert.data2d(data, i * data.bpe + xOffset, xFormat);
            }
        }
        if (getynotDouble())
        {
            for (int i = 0; i < ndata; i++)
            {
                dbuf[2 * i + 1] = Convert.data2d(data, i * data.bpe + yOffset, yFormat);
            }
        }
        // y becomes scale*ln(max(1e-10, |y|)), so y=0 maps to about -23.03*scale. yMin was taken
        // before this step and stays unlogged.
        switch (mode)
        {
            case 7:
            case 8:
                for (int i = 0; i < ndata; i++)
                {
                    dbuf[2 * i + 1] = scale * Math.log(Math.max(1e-10, Math.abs(dbuf[2 * i + 1])));
                }
                break;
        }
        return dbuf;
    }

    /**
     * Reads each label as a fixed-length string from nOffset, with the length given by
     * Data.getBPA("XA"). nFormat is not consulted here.
     */
    private void data2names(Data data, int ndata, double dbuf[], int mode)
    {
        int len = Data.getBPA("XA");
        for (int i = 0; i < ndata; i++)
        {
            names[i] = data.unpackS(i * data.bpe + nOffset, len);
        }
    }

    @Override
    public void findRange()
    {
        // A frame of 0 defaults to every point. draw uses frame as its end index when size is
        // positive.
        if (frame == 0)
        {
            frame = ndata;
        }
        // [0,1] on both axes is the range left when nothing is loaded.
        x1 = y1 = 0.;
        x2 = y2 = 1.;
        if (dbuf == null || ndata <= 0)
        {
            return;
        }
        // Seeding from the first pair lets the loop start at index 1.
        x1 = x2 = dbuf[0];
        y1 = y2 = dbuf[1];
        for (int i = 1; i < ndata; i++)
        {
            if (dbuf[2 * i] > x2)
            {
                x2 = dbuf[2 * i];
            }
            if (dbuf[2 * i] < x1)
            {
                x1 = dbuf[2 * i];
            }
            if (dbuf[2 * i + 1] > y2)
            {
                y2 = dbuf[2 * i + 1];
            }
            if (dbuf[2 * i + 1] < y1)
            {
                y1 = dbuf[2 * i + 1];
            }
        }
        // In mode 6 the x range is replaced by the y range.
        if (MP.mode == 6)
        {
            x1 = y1;
            x2 = y2;
        }
        // Only the y extent goes to autoScale4FindRange. The raw minima are saved as xlMin and
        // ylMin.
        autoScale4FindRange(y1, y2);
        setxlMin(xMin);
        setylMin(yMin);
    }

    @Override
    public void draw(int flag)
    {
        super.draw(flag);
        if (ndata <= 0)
        {
            return;
        }
        int start = 0;
        int end = ndata;
        // With a positive size, drawing stops at frame. A zero count ends the method before
        // anything is drawn.
        if (size > 0)
        {
            end = frame;
        }
        int count = end - start;
        if (count <= 0)
        {
            return;
        }
        // The line is drawn with a copy of the attributes, and the copy also supplies the font
        // size and radius for the labels.
        Line lin = line.copy();
        MP.drawLine(dbuf, 0, 2, data.size, lin, true);
        // Labels need both a label subrecord and bit 2 of enable, which the constructor clears.
        if (haveNames && (enable & 2) != 0)
        {
            MPoint pnt = new MPoint();
            for (int i = 0; i < names.length; i++)
            {
                // Each pair is converted to a pixel position. The label sits right by font size
                // plus radius and down by radius: with a 12-point font and radius 2, it is 14
                // pixels right and 2 down.
                MP.viewer.rwc2pix(new double[]{dbuf[2 * i], dbuf[2 * i + 1]}, pnt, true);
                MP.gc.drawString(names[i], pnt.x + lin.getFont().getSize() + lin.getRadius(), pnt.y + lin.getRadius());
            }
        }
    }

    @Override
    public void setSize(int value)
    {
        super.setSize(value);
        // With more than one record, colormap 6 is sampled into size colors and the line takes the
        // second of them.
        if (size > 1)
        {
            cmap = 6;
            colors = MColor.getColorMap(cmap, size);
            line.setColor(colors[1]);
        }
    }

    /**
     * Takes the x and y offsets and format types from the header's record definitions, and names
     * the layer after the file tag. haveNames is left unchanged.
     */
    public void setColumns(int xColNum, int yColNum, DataFile hcb)
    {
        tag = hcb.getTag();
        name = tag;
        xOffset = hcb.getRecOffset(xColNum);
        xFormat = (char) hcb.getRecFormatType(xColNum);
        yOffset = hcb.getRecOffset(yColNum);
        yFormat = (char) hcb.getRecFormatType(yColNum);
    }

    /**
     * Adds the label column only when its index is 0 or more. Otherwise haveNames keeps its
     * previous value.
     */
    private void setColumns(int xColNum, int yColNum, int nColNum, DataFile hcb)
    {
        setColumns(xColNum, yColNum, hcb);
        if (nColNum >= 0)
        {
            haveNames = true;
            nOffset = hcb.getRecOffset(nColNum);
            nFormat = (char) hcb.getRecFormatType(nColNum);
        }
    }

    public void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    public String getTag()
    {
        return tag;
    }

    public double getxMin()
    {
        return xMin;
    }

    public double getyMin()
    {
        return yMin;
    }

    /**
     * Holds the xMin that the latest findRange saved.
     */
    public double getxlMin()
    {
        return xlMin;
    }

    public double getylMin()
    {
        return ylMin;
    }

    public void setxlMin(double x)
    {
        xlMin = x;
    }

    public void setylMin(double y)
    {
        ylMin = y;
    }

    public boolean getxnotDouble()
    {
        return xnotDouble;
    }

    public boolean getynotDouble()
    {
        return ynotDouble;
    }

    public void setxnotDouble(boolean b)
    {
        xnotDouble = b;
    }

    public void setynotDouble(boolean b)
    {
        ynotDouble = b;
    }

}
