/*
 * Plots integer samples from a data file as stacked digital traces, one horizontal band per
 * channel, where each channel is a bit field cut out of every sample. setFile sizes the frame and
 * buffers from the file and calls setNChan, which makes one single-bit channel per bit of an
 * element; setTraceConfig can later regroup the bits into named multi-bit fields. getData reads up
 * to one frame of elements and widens each one to an int in lbuf. draw and getReadOut then shift
 * and mask those ints per channel, using the shared bits and offs arrays.
 */
package nxm.ice.libg;

import java.awt.Color;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.libg.Layer;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MPlot;

public class LayerTV extends Layer
{
    /**
     * nx stays 1 and ny equals the channel count, so the y axis runs from 0 to ny with one unit
     * per channel band.
     */
    private int nx, ny, nchan;

    /**
     * nfs is the frame length in elements, capped at MAXFRAME; bpe is bytes per element and
     * decides how getData widens samples.
     */
    private int nfs, bpe;
    private double factor, delx, xframe;
    private DataFile df;

    private int select = -1;
    private int selected = -1;
    private int single = -1;
    /**
     * For channel n, bits[n] is the field width and offs[n] its right shift within each lbuf
     * sample.
     */
    private int[] lbuf, bits, offs;
    private boolean clear;
    private String names[];

    private Color cgrid = new Color(0x505050);
    private Color cselect = null;

    private static int MAXFRAME = 32768;

    public LayerTV ()
    {
        super("TV");
    }

    public boolean setFile (PlotFile file, Table tab, Args args)
    {
        setFile(file);
        df  = (DataFile)file;
        nfs = (int)df.getSize();
        bpe = (int)df.getBPE();
        // Paging is decided before nfs is capped, so it reflects the full file size.
        isPaged = nfs > MAXFRAME;
        if (isPaged) nfs = MAXFRAME;
        setXAxis(file.getXStart(), file.getXDelta());
        // The grid tick origin starts at the file's x start.
        xframe = xstart;

        lbuf = new int[nfs];

        // The default layout is one single-bit channel per bit, e.g. 16 channels for 2-byte
        // elements.
        setNChan(bpe*8);
        setup();
        return true;
    }

    public void setNChan (int nchan)
    {
        this.nchan = nchan;
        nx = 1;
        ny = nchan;
        bits = new int[nchan];
        offs = new int[nchan];
        names = new String[nchan];
        for (int i=0; i<nchan; i++) {
            offs[i] = i;
            bits[i] = 1;
            names[i] = "Bit" + i;
        }
        setYAxis(0, ny);
    }

    public int getNChan ()
    {
        return nchan;
    }

    private void redo ()
    {
        // The layer's own range is computed first so that the plot's range search can include it.
        findRange();
        MP.findRange();
        MP.useRange();
        MP.setup();
        refresh();
    }

    private void setup ()
    {
        delx = df.getXDelta();
        setFrame(nfs);
        setSize(1);
        setData(df.getDataBuffer(nfs));
        setColor(1);
        // With ndata at zero, draw shows only the background and grid until getData has read
        // something.
        ndata = 0;
    }

    public int getData (int pass)
    {
        int result = 0;
        if (df == null || !df.isOpen() || data == null || isDone) return result;


        int avail = (int)df.avail();
        if (avail > 0) {
            // A read never exceeds one frame, since lbuf holds only nfs ints.
            if (avail > nfs) avail = nfs;
            fseek = pf.seek();

            if (isPaged) {
                double pstart = df.getStart();
                double pdelta = df.getDelta();
                // A paged read stops a couple of samples past the plot's right edge; e.g. pstart
                // 0, pdelta 1, rx2 100 and fseek 50 allow 100-50+2 = 52 elements.
                avail = Math.min(avail, (int)((MP.rx2 - pstart)/pdelta - fseek + 2));
                setXStart(pstart + fseek*pdelta);
                // xframe keeps the frame start from the last reset; grid ticks are measured
                // from it.
                if (isReset) xframe = xstart; 
            }
        }

        if (avail > 0) {
            int read = df.read(data, avail);

            // Each branch widens one element size into lbuf; 4-byte values are copied as they are.
            if (read > 0 && bpe == 1) {
                for (int i=0; i<read; i++)
                    lbuf[i] = (int)data.getB(i);
            }
            if (read > 0 && bpe == 2) {
                for (int i=0; i<read; i++)
                    lbuf[i] = (int)data.getI(i);
            }
            if (read > 0 && bpe == 4) {
                for (int i=0; i<read; i++)
                    lbuf[i] = data.getL(i);
            }
            ndata = read;
            result = isPaged ? 2 : 0;
            isReset = false;
        } else {
            // With nothing to read, a paged file is moved to its end and marked done, while a
            // realtime stream that has stopped returns -1.
            if (isPaged) {
                df.seek(df.getSize());
                setXStart(df.getStart());
                isDone = true;
                ndata = 0;
            } else if (!realtime) {
                result = 0;
            } else if (df.isStream() && !df.isStreaming()) {
                result = -1;
            }
        }
        // a1..a2 always spans every channel band.
        a1 = 0;
        a2 = ny;

        return result;
    }

    public void findRange ()
    {
        x1 = xstart;
        // The x extent covers nfs-2 sample steps from the frame start.
        x2 = xstart + (nfs - 2)*xdelta;
        y1 = 0;
        y2 = ny;
    }

    public void findFullRange ()
    {
        findFullRange(pf);
    }

    public void findFullRange (PlotFile pf)
    {
        fx1 = x1; fx2 = x2;
        fy1 = y1; fy2 = y2;

        // For a realtime plot or a missing file the full range stays the current view; otherwise
        // it widens to the whole file.
        if (pf == null || realtime) return;

        fx1  = pf.getXStart();
        fx2  = fx1 + pf.getXDelta() * pf.getSize();
    }

    public void draw (int pass)
    {
        needRefresh = false;
        if (!MP.is2D) return;

        // Option 8 forces a black background instead of the theme colour.
        Color cbg = MP.getOption(8) ? Color.black : MP.theme.cbg;
        double delpx = MP.mxx * xdelta;

        // The background and grid are repainted on every pass except 2, unless clear asks for a
        // repaint.
        if (pass != 2 || clear) {
            MP.gc.setColor(cbg);
            MP.gc.fillRect(MP.ix1, MP.iy1, MP.ix21, MP.iy21);

            MP.setColor(cgrid);
            int x1 = MP.ix1;
            int x2 = MP.ix2;
            for (int np=0; np<=ny; np++) {
                int py = (int)(MP.myy*np + MP.myb);
                if (py > MP.iy1 && py < MP.iy2) MP.gc.drawLine(MP.ix1, py, MP.ix2, py);

                // Sample ticks are drawn only when one sample spans more than 5 pixels, so dense
                // data is not flooded with ticks.
                if (delpx > 5) {
                    for (int i=0; i<nfs; i++) {
                        int px = (int)(MP.mxx*(xframe + xdelta*i) + MP.mxb);
                        if (px > MP.ix1 && px < MP.ix2) MP.gc.drawLine(px, py+2, px, py-2);
                    }
                }
            }
            clear = false;
        }
        if (ndata <= 0) return;

        for (int np=0; np<nchan; np++) {

            int nbits = bits[np];
            int soff  = offs[np];
            int isat;
            // A field of nbits bits holds values 0..mask; for example, 4 bits gives mask 15.
            int mask = (1 << nbits) - 1;

            double y1 = 0;
            double y2 = mask;
            int nv, i, px, py, val;
            // channel band, shrunk by 3 pixels on each side
            int iy2 = (int)(MP.myy*(MP.myy > 0 ? np : np+1) + MP.myb) + 3;
            int iy1 = (int)(MP.myy*(MP.myy > 0 ? np+1 : np) + MP.myb) - 3;

            // Bands that reach outside the plot area are skipped whole.
            if (iy2 > MP.iy2 || iy1 < MP.iy1) continue;
            // Value 0 maps to iy1 and mask maps to iy2; e.g. a 4-bit field with iy1 100 and iy2 70
            // gives dy -2, so 15 lands at 70 and 0 at 100.
            double dy = (iy2 - iy1)/(y2 - y1);
            double b  = iy1 - y1*dy;

            // The clamp limits below are moved one pixel further inside the band.
            iy2 += 1;
            iy1 -= 1;

            nv = 0;
            isat = 0;
            int[] px_v  = MP.pix.x;
            int[] py_v  = MP.pix.y; 
            int   nx_v  = px_v.length;
            for (i=0; i<ndata; i++) {
                // When the shared pixel buffer is full, it is drawn and refilled, so any ndata
                // fits.
                if (nv == nx_v) {
                    MP.drawPixels(px_v, py_v, nx_v, line);
                    nv = 0;
                }
                px = (int)(MP.mxx*(xstart + xdelta*i) + MP.mxb);
                val = (lbuf[i]>>soff) & mask;
                py = (int)(val*dy + b);
                if (py < iy2) py = iy2;
                else
                if (py > iy1) py = iy1;
                px_v[nv] = px;
                py_v[nv] = py;
                nv++;
            }
            MP.drawPixels(px_v, py_v, nv, line);
        }
    }

    /**
     * "NONE" keeps the current layout. For example, "{A,B[3:0],C}" gives 3 channels: C at offset 0
     * with 1 bit, B[3:0] at offset 1 with 4 bits, and A at offset 5, for 6 bits in all.
     */
    public void setTraceConfig (String config)
    {
        if (config.equals("NONE")) return;

        if (config.startsWith("{")) config = config.substring(1,config.length()-1);

        Parser hp = new Parser(config);

        setNChan(hp.elements());

        String name;
        int offset = 0;
        for (int n=0; n<nchan; n++) {
            // Names are taken in reverse list order, so the last listed name lands in the lowest
            // bits.
            name = hp.get(nchan-n);
            names[n] = name;
            bits [n] = 1;
            offs [n] = offset;
            if (name.endsWith("]")) {
                int i = name.indexOf("[");
                int j = name.indexOf(":");
                if (i > 0 && j > 0) {
                    // The width is high minus low plus one, e.g. [7:4] gives 4 bits.
                    bits[n] = 1 + Convert.s2l(name.substring(i+1,j))
                                - Convert.s2l(name.substring(j+1,name.length()-1));
                }
            }
            offset += bits[n];
        }

        System.out.println("TraceConfig {" + config + "} nchan=" + nchan + " Bits=" + offset);
    }

    private int getChan (Position pos)
    {
        // The y coordinate is truncated to a channel index, and anything outside 0..ny-1 selects
        // -1.
        int np = (int)pos.y;
        if (np >= 0 && np < ny) {
            select = np;
        } else {
            select = -1;
        }
        return select;
    }

    public void select (Position pos)
    {
        select = getChan(pos);
    }

    public int select ()
    {
        return select;
    }

    public int getSelect ()
    {
        return select;
    }

    public void setSelect (int select)
    {
        selected = select;
    }

    public void setSelectColor (String name)
    {
        cselect = MColor.getColor(name);
    }

    public void single (int np) {
        single = np;
    }

    public int single () {
        return single;
    }

    public String getReadOut (Position pos)
    {
        int np = (int)pos.y;
        // The sample index counts steps from xstart; e.g. xstart 0, xdelta 0.5 and x 3.2 give
        // index 6.
        int ix    = (int)((pos.x - xstart)/xdelta);
        String name = "Bit" + np;
        int nbits = 1;
        int soff = 1;
        int val = 0;
        if (np >= 0 && np < this.nchan && ix >= 0 && ix < nfs) {
            name = names[np];
            nbits = bits [np];
            soff = offs [np];
            val = (lbuf[ix] >> soff) & ((1 << nbits) - 1);
        }
            
        String tag = "" + val;

        // Named fields with a bit range are shown in hex, with leading zeros after "0x" dropped
        // one at a time, e.g. "0x00f" becomes "0xf".
        if (name.indexOf('[') > 0) {
            tag = Convert.l2x(val);
            while (tag.length() > 3 && tag.indexOf("0x0") == 0) tag = tag.replace("0x0", "0x");
        }

        String value = " TV (" + name + "=" + tag + ")"; 

        return value;
    }
}
