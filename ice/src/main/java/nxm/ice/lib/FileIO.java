/*
 * Static wrappers over a native file and memory library. canUse records once, at class load,
 * whether the native privilege is granted and the library loaded. Only malloc consults that flag;
 * the other calls go straight to native code.
 */
package nxm.ice.lib;

import nxm.sys.lib.Privileges;
import nxm.sys.lib.Shell;

public class FileIO
{
  private static boolean canUse = initUse ();
  public  static boolean initUse () {
    return (Shell.getPriv(Privileges.PRIV_NATIVE)  && Shell.loadLibrary("ice","lib","FileIO"));
  }

  public  static native  int  fopen(String name, int flag, int mode);
  public  static native  int  fread(int fid, long b, int offs, int len);
  public  static native  int  fwrite(int fid, long b, int offs, int len);
  public  static native  int  freadb(int fid, Object b, int offs, int len);
  public  static native  int  fwriteb(int fid, Object b, int offs, int len);
  public  static native  long fseek(int fid, long offset);
  public  static native  void fclose(int fid);
  public  static native  long fid(int fid);

  public  static int fopen (String name, int flag) {
    return fopen(name, flag, 0);
  }

  public  static native byte[]  allocBufferN (byte b[], int size);
  public  static native  int  freeBufferN(byte[] b);

  public  static byte[] allocBuffer(int bufsiz) {
    // Allocates 64+4096 bytes more than requested and passes the requested size separately; 1000
    // yields a 5160-byte array.
    return allocBufferN (new byte[bufsiz + 64 + 4096], bufsiz);
  }

  public  static void freeBuffer(byte[] b) {
    freeBufferN(b);
  }

  private static native long malloc_buf (long size);
  private static native int  mfree_buf  (long b);

  public static long malloc (long size) {
    if (canUse) {
    return malloc_buf(size);
    } else {
      // When the library is unavailable, malloc prints a message and returns -1 instead of a
      // native address.
      System.out.printf("Problem opening native FileIO library!\n");
      return -1;
    }
  }
  public static int mfree (long b) {
    return mfree_buf(b);
  }
}
