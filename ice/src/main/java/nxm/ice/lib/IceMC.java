/*
 * Records a bus write request by storing its address and data in the shared saddr and sdata
 * fields.
 */
package nxm.ice.lib;

public class IceMC extends IceJVM {


   public static int runMode;

   public static void openAlgorithmX(int mode, int algType, int awMask) {
      awBusx(0x01008008, awMask);
   }

   protected static void awBusx(int addr, int data) {
      saddr = addr;
      saddr = addr;
      sdata = data;
   }

}
