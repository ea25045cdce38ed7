/*
 * Reads the input in buffer-sized blocks and sends a named message carrying the DATA string after
 * every RATE-th non-empty read. An empty read returns -1, and a negative read ends the primitive.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Primitive;

public class msgsender extends Primitive {

   private DataFile hi;
   private Data data;
   private String msgName;
   private int msgRate;
   private Object msgData;
   private int count = 0;

   public int open()  {
       hi = MA.getDataFile("IN");
       hi.open();
       msgName = MA.getS("NAME", "TESTMSG");
       msgRate = MA.getL("RATE", 1);
       msgData = MA.getS("DATA", "This is a message from message sender");
       // The transfer length is the buffer size in elements, at least 1, and /TL overrides it.
       xfer = Math.max(1, (int)(bufSize/hi.dbpe));
       xfer = MA.getL("/TL", xfer);
       data = hi.getDataBuffer(xfer);
       return 0;
   }

   public int process() {
       int status = 0;
       int n = hi.read(data);
       if (n > 0)  {
           status = 0;
           // The count cycles from 0 to RATE-1. With RATE 3, messages go out on reads 3, 6, 9 and
           // so on, and with RATE 1 on every read.
           count = (count + 1) % msgRate;
           if (count == 0) {
               Message msg = new Message(msgName, 0, msgData, null, this, null);
               super.sendMessage(msg);
           }
       } else if (n == 0) {
           status = -1;
       } else {
           status = 9;
       }
       return status;
   }

   public int close() {
       hi.close();
       return 0;
   }
};
