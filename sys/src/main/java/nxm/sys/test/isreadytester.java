/*
 * Reads the input in 4096-element blocks, but only once a full block can be read. With /BROKEN it
 * tests readiness with avail(), and otherwise with isReady. Each read count is logged.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class isreadytester extends Primitive {
    private DataFile inFile;
    private Data inBuf;
    private boolean broken;

    public int open()
    {
        inFile = MA.getDataFile("IN");
        inFile.open();
        inBuf = inFile.getDataBuffer(4096);
        broken = MA.getState("/BROKEN");
        return 0;
    }

    public int process()
    {
        if (broken) {
            // This tests the erroneous case of checking avail() instead of isReady
            if (inFile.avail() < inBuf.getSize()) {
                return -1;
            }
        } else {
            // This tests the proper behavior for using isReady
            if (!inFile.isReady(inBuf.getSize())) {
                return -1;
            }
        }
        int numRead = inFile.read(inBuf);
        M.info("Read " + numRead + " elements");
        // A read of zero or fewer elements ends the primitive with 9.
        return numRead <= 0 ? 9 : 0;
    }

    public int close()
    {
        inFile.close();
        return 0;
    }


}
