/*
 * Rewrites each sample in place as a scaled value taken from the upper 16 bits of its 32-bit float
 * bit pattern. The instance process overloads copy p[0] into p[1] when they are different arrays,
 * transform p[1], and return n whatever the mode. The static process picks a work overload by
 * array type, and routes to Native.dbf when Native.useMath is set, except for double arrays.
 */
package nxm.sys.libm;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Native;
import nxm.sys.lib.Shell;

public class Dbf extends Operator
{
public int validate(char b, int n, int m)
{
  switch(m) {
  case 0x11:
    break;
  default:
    n = -1;
    break;
  }

  return n;
}

public int getInputs()
{ 
  return 1;
}

public int getOutputs()
{ 
  return 1;
}

public final int process(float[][] p, int n, int mode)
{
  if(p[0] != p[1])
    System.arraycopy (p[0], 0, p[1], 0, n);

  if(Native.useMath)
    Native.dbf (p[1], n, flags);
  else
    work (p[1], n, flags);

  return n;
}

public final int process
  (double[][] p, int n, int mode)
{
  if(p[0] != p[1])
    System.arraycopy (p[0], 0, p[1], 0, n);

  work (p[1], n, flags);

  return n;
}

public final int process
  (int[][] p, int n, int mode)
{
  if(p[0] != p[1])
    System.arraycopy (p[0], 0, p[1], 0, n);

  work (p[1], n, flags);

  return n;
}

public static void process
  (Object buf, int size, int flags)
{
  if(buf instanceof double[])
    work ((double[])buf, size, flags);
  else
    if(Native.useMath)
      Native.dbf (buf, size, flags);
    else if(buf instanceof float[])
      work ((float[])buf, size, flags);
    else if(buf instanceof byte[])
      work ((byte[])buf, size, flags); 
}

public static void work
  (double[] buf, int size, int flags)
{
  double scale = 0.0234375;
  short iwork, offset = (short) 0x3F80;

  for(int i = 0; i < size; i++) {

    // The arithmetic shift brings the top 16 bits down, and the short cast keeps them as a signed
    // value. With 0x3F80 subtracted, 1.0 (bits 0x3F800000) maps to 0.
    iwork = (short)
      (Float.floatToIntBits
       ((float) buf[i]) >> 16);

    buf[i] = scale * (iwork - offset);
  }

  return;
}

public static void work
  (float[] buf, int size, int flags)
{
  float scale = (float) 0.0234375;
  short iwork, offset = (short) 0x3F80;

  for(int i = 0; i < size; i++) {
    iwork = (short)(Float.floatToIntBits(buf[i]) >> 16);
    buf[i] = scale *(iwork - offset);
  }

  return;
}

public static void work
  (int[] buf, int size, int flags)
{
  float scale = (float) 0.0234375;
  short iwork, offset = (short) 0x3F80;

  for(int i = 0; i < size; i++) {
    // The int is converted to its float value before its bits are taken, and the scaled result is
    // truncated to int.
    iwork = (short) (Float.floatToIntBits (buf [i]) >> 16);

    buf[i] = (int)
      (scale * (iwork - offset));
  }

  return;
}

public static void work
  (byte[] buf, int size, int flags)
{
  // offset of the upper 16 bits within each 32-bit float, by byte order
  final int SOFF = 
    Shell.rep == DataTypes.IEEE ? 0 : 1;
  
  float scale = (float) 0.0234375;
  short iwork, offset = (short) 0x3F80;
  int i, j, k;

  // Reads the 16-bit half at byte 4i+2*SOFF and writes the float back at byte 4i, so each write
  // only replaces bytes already read.
  for(i = 0, j = SOFF; i < size; i++, j += 2) {

    iwork = Convert.unpackI (buf, j*2);
    k = i*4;

    Convert.packF (buf, k,
       scale *(iwork - offset));
  }

  return;
}
}
