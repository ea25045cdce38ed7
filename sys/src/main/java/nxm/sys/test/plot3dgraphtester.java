/*
 * Writes fifty records to the OUT file, one per process() call after a 0.2 second pause, each
 * holding a point that moves one step along x, y or z in turn. open() must run first, because it
 * sets the record layout and the buffer that process() fills.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

public class plot3dgraphtester extends Primitive {
    
    private DataFile outFile;
    private Data outData;
    
    private double size;
    private long offset;
    private long count = 0;
    private double x = 0, y = 0, z = 0;
    
    @Override
    public int open(){
        size  = 50;
        xfer = MA.getL("/TL", 1);
        outFile = MA.getDataFile("OUT");
        outFile.setComponents("POS/VD/6/5,ELPS/VD/0/0,NAME/2A/0/0");
        outFile.setSize(size);
        outFile.open(2);
        outData = outFile.getDataBuffer(1);

        return 0;
    }

    @Override
    public int process() {
        Time.sleep(.2);
        ++count;
        
        // count runs 1, 2, 0 modulo 3, so calls 1, 2 and 3 raise x, y and z; after six calls x = y
        // = z = 2.
        if( count % 3 == 1){
            ++x;
        } else if(count % 3 == 2){
            ++y;
        } else {
            ++z;
        }
        
        int status = 0;
        // Stored in reverse order: z at byte 0 and x at byte 16.
        outData.packD(0, z);
        outData.packD(8, y);
        outData.packD(16, x);
        
        outFile.write(outData);
        ++offset;
        
        // Returns 9 in place of status once offset reaches size, here after the 50th write.
        return (offset<size ? status : 9);
    }

    @Override
    public int close(){
        if(outFile != null)outFile.close();
        return 0;
    }  
 
}
