/*
 * Splits an input stream into ELEM interleaved streams and writes them as the rows of a
 * two-dimensional output file. The input is opened only to read its metadata; one background thin
 * command per row then writes every ELEM-th element, starting at element i, to its own temp file.
 * Each process call polls those temp files until all exist and have stopped changing. It then
 * copies each one, in order, into one output frame and ends.
 */
package nxm.sys.test;

import java.io.File;
import java.util.ArrayList;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.prim.thin;

@ProvisionalUseOnly("This is primarily for testing and educational purposes and has only been minimally tested")
public class commutate extends Primitive {
    DataFile hi;
    DataFile ho;
    Data dbi;
    Data dbo;

    int elements;
    int ndata;
    int frameSize;
    double isize;
    double dbpe;
    String format;

    FileName fileName;

    boolean commutate;
    String tempPrefix = "\"commutate_\"";
    String suffix = ".tmp";
    String quals = "{AUX=RAM}";
    double xs;
    double xd;

    ArrayList<thin> thinCmds = new ArrayList<thin>();
    DataFile thinnedFile;  
    Data data;
    byte[] zeroBuf;
    boolean debug;
    double lastChecked;
    boolean thinComplete = false;
    boolean saveTemp;

    private static int TIME_SINCE_WRITE = 100;



    @Override
    public int open() {
        // The input is closed again right after its metadata is read, because the thin commands
        // read the file themselves by name.
        hi = MA.getDataFile("IN", "1000","S#,C#", 0);
        hi.open();
        xs = hi.getXStart();
        xd = hi.getXDelta();
        format = hi.getFormat();
        isize = hi.getSize();
        dbpe = hi.dbpe;
        fileName = hi.getFileName();
        hi.close();
        // ELEM falls back to ELEMENTS, then to 1.
        elements = MA.getL("ELEM",MA.getL("ELEMENTS",1));
        // Rounding up lets the longest thinned stream fit in one frame. With size 10 and ELEM 3
        // the frame is 4 elements: row 0 gets elements 0,3,6,9, while rows 1 and 2 get only 3
        // elements each.
        frameSize = (int)Math.ceil(isize/elements);
        ho = MA.getDataFile("OUT", "2000", format, 0);
        ho.setSubSize(frameSize);
        ho.setXStart(xs);
        // Adjacent elements within a frame are ELEM input deltas apart.
        ho.setXDelta(xd*elements);
        ho.setInternals();
        ho.open(66);
        tempPrefix = MA.getS("TEMPPREFIX",tempPrefix);
        saveTemp = MA.isPresent("/SAVETEMP");
        // With /SAVETEMP the {AUX=RAM} qualifier is dropped from the temp outputs.
        if (saveTemp) quals = "";
        debug = MA.isPresent("/DEBUG");
        // The zero buffer holds a full frame in bytes, so any shortfall in a row can be padded
        // from it.
        int max0needed = (int)(frameSize*dbpe);
        zeroBuf = new byte[max0needed];
        if (debug) { System.out.println("elements:" + elements);
            System.out.println("frame size:" + frameSize);
            System.out.println("isize:" + isize);
            System.out.println("dbpe:" + dbpe);
            System.out.println("fileName:" + fileName);
            System.out.println("tempPrefix:" + tempPrefix + " quals:" + quals);
        }
        data = new Data(format, frameSize);
        // The thin commands are started last because they use the file name, prefix, qualifiers
        // and ELEM that are set above.
        startThinCommands();
        return 0;
    }
    @Override
    public int process() {
        if (!thinComplete) {
            thinComplete = filesNotModified();
            if (debug) System.out.println("thinComplete:" + thinComplete);
            if (!thinComplete) {
                // Returning -1 here ends this pass without writing anything, so the polling
                // repeats on later calls.
                return -1;
            }
        }
        // All rows are written in a single pass, in the order of their row index, and then 9 ends
        // the primitive.
        for (int i=0; i<elements; ++i) {
            writeDataFromThinnedFile(tempPrefix + i + suffix);
        }
        return 9;
    }

    @Override
    public int close() {
        ho.close();
        return 0;
    }

    private void startThinCommands() 
    {
        for (int i=0; i<elements; ++i) {
            String thinCmd = "thin IN=" + fileName + " OUT=\"" + tempPrefix + i + suffix + quals + "\" START=" + i + " INC=" + elements;
            if (debug) System.out.println("thinCmd:" + thinCmd);
            thinCmds.add((thin)Shell.execBackgroundCommand(M,thinCmd));
            lastChecked = System.currentTimeMillis();
        }
    }

    /** Returns true once every temp file exists and was not modified within TIME_SINCE_WRITE ms of the last check. */
    private boolean filesNotModified() {
        for (int i=0; i<elements; ++i) {
            File processCheck = new File(tempPrefix + i + suffix);
            boolean exists = processCheck.exists();
            double thisModified = processCheck.lastModified();
            if (debug) System.out.println("checking " + tempPrefix + i + suffix + " modified:" + thisModified + " lastChecked:" + lastChecked + " exists:" + exists);
            // A file counts as still being written if it is missing, or if it was modified less
            // than TIME_SINCE_WRITE ms before the last check. Each failed check resets lastChecked
            // to now. For example, with lastChecked at 1000 and a modification at 950, 1050 >
            // 1000, so the check waits.
            if (((thisModified + TIME_SINCE_WRITE > lastChecked) || (!exists))) {
                if (debug) System.out.println("greater");
                lastChecked = System.currentTimeMillis();
                return false;
            }
        }
        return true;
    }

    private boolean readyForMerge() {
        boolean finished = true;
        for (int i=0; i<elements; ++i) {
            finished &= thinCmds.get(i).finishing();
            if (debug) System.out.println("checking " + tempPrefix + i + suffix); 
            if (!finished) break;
        }
        return finished;
    }

    private void writeDataFromThinnedFile(String fileName)  {
        thinnedFile = new DataFile(M,fileName);
        thinnedFile.open();
        int read = thinnedFile.read(data,frameSize);
        if (read > 0) {
            // The read count is in elements, and the write length is in bytes, hence the dbpe
            // factor.
            ho.write(data.buf,0,(int)(read*dbpe));
            if (read < frameSize) {
                // This pads a short row with zeros up to frameSize. In the example above, rows 1
                // and 2 each get one zero element.
                ho.write(zeroBuf,0,(int)((frameSize-read)*dbpe));
            }
        }
        thinnedFile.close();
        if (debug) System.out.println("writing data from file:" + fileName + " read:" + read);
    }

}
