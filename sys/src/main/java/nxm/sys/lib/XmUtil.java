/*
 * Collects static helpers for working with an X-Midas host: hold, linear or cubic interpolation of
 * multi-component vectors, two-way mapping between AUX numbers and names, per-id message handlers
 * that forward messages by reflection, and generation of message tables and Fortran, C and C++
 * include files from messages.cfg definitions. The generator path starts in genmsg, which opens
 * one messages.cfg per option and parses each with processInputFile into one shared table of
 * definitions. updateTypeStr then finishes each definition's type and slot counts, and the table
 * is handed to the writers. The AUX helpers read the shared context's AUX results, so their
 * answers change as AUX entries are defined. Handler objects are created once, at class load, and
 * only when the current shell's parent is the X-Midas shell parent class.
 */
package nxm.sys.lib;

import java.lang.reflect.Method;
import java.util.ArrayList;

import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ShellParent;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class XmUtil
{
  private XmUtil()
  {
    // prevent instantiation
  }

  /**
   * Matches the shell parent by class name, which needs no reference to that class at compile
   * time; a null parent gives false.
   */
  private static boolean isXMidasRunning()
  {
    // see if this is an X-Midas JVM
    ShellParent op = Shell.getCurrent().parent;
    return op != null && op.getClass().getName().equals(XMSHELLPARENT);
  }

  /**
   * Class name used both by the running check and by the reflective lookup in
   * MsgHandler.processMessage.
   */
  private static final String XMSHELLPARENT = "nxm.sys.libxm.XmShellParent";

  /**
   * Header lengths in bytes: 32 is SLOTS_MQH times 8 and 120 is SLOTS_MQH_H times 8.
   */
  public static final int LENGTH_MQH = 32;
  public static final int LENGTH_MQH_H = 120;
  /**
   * Header slot counts added by updateTypeStr: SLOTS_MQH for single-type messages and SLOTS_MQH_H
   * for mixed-type ('H') messages, with 8 bytes per slot.
   */
  public static final byte SLOTS_MQH = 4;
  public static final byte SLOTS_MQH_H = 15;
  /**
   * Data-area size written as L_mqd into the generated includes; the byte, short, int, float and
   * double buffer views divide it by 1, 2, 4, 4 and 8.
   */
  public static final int LENGTH_MQD = 8192;

  // generate a table element index from 1-based component and vector indices
  private static int _idx(int NCOMP, int a, int b)
  {
    // Components vary fastest: element (a, b) sits at a-1 + (b-1)*NCOMP, so with NCOMP=3,
    // component 2 of vector 4 is 1 + 9 = 10. An a outside 1..NCOMP, or a b below 1, throws with
    // the 0-based offending index; b has no upper check here, so the array access itself catches
    // overruns.
    if (a>=1 && a<=NCOMP)
    {
      if (b<1)
        throw new ArrayIndexOutOfBoundsException(b-1);

      return a - 1 + (b-1)*NCOMP;
    }
    throw new ArrayIndexOutOfBoundsException(a-1);
  }

  /**
   * Resamples NIN input vectors, spaced TDELI apart from TSTRI, onto NOUT output times starting at
   * TSTRO with step TDELO, each vector holding NCOMP interleaved components. NORDER 0 holds sample
   * K, 1 interpolates linearly, and any other value fits a cubic through four neighbours. Returns
   * 0 only when no output point used hold or the linear form, 1 if the linear form was used, and 2
   * if any point was held; a 2 is never lowered back to 1.
   */
  private static int interpd(int NIN, double TSTRI, double TDELI, double[] TVIN, int NOUT, double TSTRO, double TDELO, double[] TVOUT, int NCOMP, int NORDER)
  {
      // Coefficient arrays are indexed 1..NCOMP, so an NCOMP above MAXL throws
      // ArrayIndexOutOfBoundsException.
      final int MAXL = 100;
      final double[] A0 = new double[MAXL + 1];
      final double[] A1 = new double[MAXL + 1];
      final double[] A2 = new double[MAXL + 1];
      final double[] A3 = new double[MAXL + 1];

      int NERR = 0;
      // K never becomes -1 after clamping, so the first output point always computes coefficients.
      int KLAST = -1;
      final double TDELINV = 1 / TDELI;

      boolean HOLD = false;
      boolean LINEAR =false;

      for (int NVEC=1; NVEC <= NOUT; NVEC++)
      {
        // Determine which interval we are in
        final double TT = TSTRO + (NVEC-1)*TDELO;
        // K is the 1-based index of the input sample at or below TT: with TSTRI=0, TDELI=2 and
        // TT=5, (5*0.5+1)=3.5 truncates to 3, the sample at time 4. Clamping keeps K in 0..NIN,
        // where 0 means before the first sample and NIN at or past the last.
        int K = (int) ((TT - TSTRI) * TDELINV + 1.);
        K = Math.max(K, 0);
        K = Math.min(K, NIN);
        // KK substitutes sample 1 when K is 0, so points before the start hold the first sample.
        final int KK = Math.max(K, 1);
        // T is the fraction of an input step past sample K, e.g. (5-4)*0.5 = 0.5 in the example
        // above; it is only used when not holding.
        final double T = (TT - ((K-1)*TDELI+ TSTRI)) * TDELINV;

        // Determine the coefficents for this interval
        if (K != KLAST)
        {
          // Coefficients are rebuilt only when the interval changes, since outputs in the same
          // interval share them. Hold is forced at K=0 and K=NIN, and the linear form at K=1 and
          // K=NIN-1, because the cubic reads samples K-1 through K+2.
          HOLD = (NORDER == 0) || (K == 0) || (K == NIN);
          LINEAR =(NORDER == 1) || (K == 1) || (K == NIN-1);
          for (int N=1; N <= NCOMP; N++)
          {
            // Linear form: A0 is sample K and A1 the step to sample K+1, so A0 + A1*T moves from
            // one sample to the next as T goes from 0 to 1.
            final double aa0 = TVIN[_idx(NCOMP,N,KK)];
            A0[N] = aa0;
            if (!HOLD)
            {
              final double yy1 = TVIN[_idx(NCOMP,N,K+1)];
              A1[N] = yy1 - aa0;

              if (!LINEAR)
              {
                // Cubic form replaces A1 with half the central difference around sample K, and
                // fills A3 and then A2 from samples K-1..K+2. A2 is set so that at T=1,
                // A0+A1+A2+A3 equals sample K+1 exactly.
                final double aa1 = 0.5d * (yy1 - TVIN[_idx(NCOMP,N,K-1)]);
                A1[N] = aa1;
                final double aa3 = 0.5d * (TVIN[_idx(NCOMP,N,K+2)] +3. * aa0) - yy1 - yy1 + aa1;
                A3[N] = aa3;
                A2[N] = yy1 - aa1 - aa3 - aa0;
              }
            }
          }
        }

        // The coefficents are oK, so Now compute the output for this point
        for (int N=1; N<=NCOMP; N++)
        {
          // Evaluates the polynomial in nested form; held points take A0 unchanged.
          double s = A0[N];
          if (!HOLD)
          {
            s += A1[N]*T;
            if (!LINEAR)
              s += T*T*(A2[N] + A3[N]*T);
          }
          TVOUT[_idx(NCOMP,N,NVEC)] = s;
        }
        // Remembered so the next output point reuses these coefficients if it falls in the same
        // interval.
        KLAST = K;

        // Check if outside input range and holding
        if (HOLD)
          NERR = 2;

        // Check if outside input range and linear
        if (LINEAR)
          NERR = Math.max(NERR, 1);
      }

      // Carries the worst mode used across all output points.
      return NERR;
  }

  /**
   * Same algorithm as the double version, on float arrays. Cubic coefficients are computed in
   * double and narrowed to float when stored, and each output is accumulated in a float.
   */
  private static int interp(int NIN, double TSTRI, double TDELI, float[] TVIN, int NOUT, double TSTRO, double TDELO, float[] TVOUT, int NCOMP, int NORDER)
  {
      final int MAXL = 100;
      final float[] A0 = new float[MAXL + 1];
      final float[] A1 = new float[MAXL + 1];
      final float[] A2 = new float[MAXL + 1];
      final float[] A3 = new float[MAXL + 1];

      int NERR = 0;
      int KLAST = -1;
      final double TDELINV = 1 / TDELI;

      boolean HOLD = false;
      boolean LINEAR =false;

      for (int NVEC=1; NVEC <= NOUT; NVEC++)
      {
        // Determine which interval we are in
        final double TT = TSTRO + (NVEC-1)*TDELO;
        int K = (int) ((TT - TSTRI) * TDELINV + 1.);
        K = Math.max(K, 0);
        K = Math.min(K, NIN);
        final int KK = Math.max(K, 1);
        final double T = (TT - ((K-1)*TDELI+ TSTRI)) * TDELINV;

        // Determine the coefficents for this interval
        if (K != KLAST)
        {
          HOLD = (NORDER == 0) || (K == 0) || (K == NIN);
          LINEAR =(NORDER == 1) || (K == 1) || (K == NIN-1);
          for (int N=1; N <= NCOMP; N++)
          {
            final float aa0 = TVIN[_idx(NCOMP,N,KK)];
            A0[N] = aa0;
            if (!HOLD)
            {
              final float yy1 = TVIN[_idx(NCOMP,N,K+1)];
              A1[N] = yy1 - aa0;

              if (!LINEAR)
              {
                // Intermediate cubic terms stay in double until the casts below, so only the
                // stored coefficients lose precision.
                final double aa1 = 0.5d * (yy1 - TVIN[_idx(NCOMP,N,K-1)]);
                A1[N] = (float) aa1;
                final double aa3 = 0.5d * (TVIN[_idx(NCOMP,N,K+2)] +3. * aa0) - yy1 - yy1 + aa1;
                A3[N] = (float) aa3;
                A2[N] = (float) (yy1 - aa1 - aa3 - aa0);
              }
            }
          }
        }

        // The coefficents are oK, so Now compute the output for this point
        for (int N=1; N<=NCOMP; N++)
        {
          float s = A0[N];
          if (!HOLD)
          {
            s += A1[N]*T;
            if (!LINEAR)
              s += T*T*(A2[N] + A3[N]*T);
          }
          TVOUT[_idx(NCOMP,N,NVEC)] = s;
        }
        KLAST = K;

        // Check if outside input range and holding
        if (HOLD)
          NERR = 2;

        // Check if outside input range and linear
        if (LINEAR)
          NERR = Math.max(NERR, 1);
      }

      return NERR;
  }
  /**
   * Gets double arrays from both Data objects, runs the array version, then hands each array back
   * through uncast before returning the error code; input and output pass opposite flags in both
   * the cast and the uncast calls.
   */
  public static int interpd(int NIN, double TSTRI, double TDELI, Data TVIN, int NOUT, double TSTRO, double TDELO, Data TVOUT, int NCOMP, int NORDER)
  {
    double[] _TVIN = TVIN.castD(true);
    double[] _TVOUT = TVOUT.castD(false);
    int NERR = interpd(NIN, TSTRI, TDELI, _TVIN, NOUT, TSTRO, TDELO, _TVOUT, NCOMP, NORDER);
    TVIN.uncast(_TVIN, false);
    TVOUT.uncast(_TVOUT, true);

    return NERR;
  }

  /**
   * Float counterpart of the Data-based interpd, with the same cast, interpolate and uncast order.
   */
  public static int interp(int NIN, double TSTRI, double TDELI, Data TVIN, int NOUT, double TSTRO, double TDELO, Data TVOUT, int NCOMP, int NORDER)
  {
    float[] _TVIN = TVIN.castF(true);
    float[] _TVOUT = TVOUT.castF(false);
    int NERR = interp(NIN, TSTRI, TDELI, _TVIN, NOUT, TSTRO, TDELO, _TVOUT, NCOMP, NORDER);
    TVIN.uncast(_TVIN, false);
    TVOUT.uncast(_TVOUT, true);

    return NERR;
  }

  /**
   * One slot per id 0..127, the range getXmMessageHandler accepts; slots stay null unless X-Midas
   * is running.
   */
  private static final MsgHandler[] MSG_HANDLER =
    new MsgHandler[128];

  static
  {
    // Runs once at class load, so a shell parent set later does not fill the slots.
    for (int i=0; i<MSG_HANDLER.length; i++)
      MSG_HANDLER[i] = isXMidasRunning() ? new MsgHandler(i) : null;
  }

  /**
   * Builds a C or C++ field declaration for one tag from the first letter of its message type. 'Z'
   * and 'A' are fixed 256- and 8-character strings, 'S' takes its length from getBytesForMsgType,
   * and C++ uses fstring where C uses a char array. Any other first letter throws MidasException.
   */
  static String getCMsgTypeDef(String mtype, String name, boolean isCPP)
  {
    switch (mtype.charAt(0))
    {
      case 'D' :
        return "real_8       "+name;

      case 'F' :
        return "real_4       "+name;

      case 'X' :
        return "int_8        "+name;

      case 'L' :
        return "int_4        "+name;

      case 'I' :
        return "int_2        "+name;

      case 'B' :
        return "int_1        "+name;

      case 'Z' :
        if (isCPP)
          return "fstring<256>   "+name;
        else
          return "char         "+name+"[256]";

      case 'A' :
        if (isCPP)
          return "fstring<8>   "+name;
        else
          return "char         "+name+"[8]";

      case 'S':
        if (isCPP)
          return "fstring<"+getBytesForMsgType(mtype)+">  "+name;
        else
          return "char         "+name+"["+getBytesForMsgType(mtype)+"]";
    }

    throw new MidasException("Unknown data type '"+mtype+"'.");
  }

  /**
   * Fortran counterpart of getCMsgTypeDef, with the same set of letters and the same exception for
   * any other letter.
   */
  public static String getFortranMsgTypeDef(String mtype)
  {
    char t0 = mtype.charAt(0);
    switch (t0)
    {
      case 'D' : return "real*8";
      case 'F' : return "real*4";
      case 'X' : return "integer*8";
      case 'L' : return "integer*4";
      case 'I' : return "integer*2";
      case 'B' : return "byte";
      case 'Z' : return "character*256";
      case 'A' : return "character*8";
      case 'S' : return "character*"+ getBytesForMsgType(mtype);
    }

    throw new MidasException("Unknown data type '" + mtype + "'.");
  }

  /**
   * Types that Data recognises take their size from Data.getBPS. Otherwise, 'S' or 'U' alone count
   * as 1 byte, and longer forms take the count from the characters between index 2 and the last
   * character, parsed by Convert.o2l; e.g. S[40] gives the text 40. Anything else throws.
   */
  public static int getBytesForMsgType(String type)
  {
    // See if type conforms with basic Data data types
    char mtype = type.charAt(0);
    if (Data.validType(mtype))
      return Data.getBPS(mtype);

    // See if special X-Midas type
    switch (type.charAt(0))
    {
      case 'S' :
      case 'U' :
        return (type.length() == 1) ? 1 : Convert.o2l(type.substring(2, type.length()-1));
    }

    throw new MidasException("Unknown data type '" + type + "'.");
  }

  /**
   * Accepts an existing handler as-is. Otherwise it accepts any object whose string form is XM. in
   * any case followed by an integer 0..127, e.g. xm.5 gives slot 5. Null, other strings,
   * non-integers and out-of-range ids give null, as does a slot left empty because X-Midas was not
   * running at class load.
   */
  public static MessageHandler getXmMessageHandler(Object id)
  {
    if (id instanceof MsgHandler)
     return (MsgHandler) id;

    if (id == null)
      return null;

    String str = id.toString();
    if (str.length() >= 4 && str.toUpperCase().startsWith("XM."))
    {
      String num = str.substring(3);
      if (!StringUtil.isInteger(num))
        return null;

      int xmId = Convert.s2l(num);
      if (xmId < 0 || xmId > 127)
        return null;

      return MSG_HANDLER[xmId];
    }

    return null;
  }

  /**
   * Forwards messages to X-Midas under a fixed id; the target class is reached only through
   * reflection.
   */
  private static class MsgHandler implements MessageHandler, IDable
  {
    final int id;

    public MsgHandler(int xmId)
    {
      id = xmId;
    }

    /**
     * Looks up the static sendXmMessage(int, Message) on the shell parent class on every call and
     * invokes it with this handler's id. Any lookup or invocation failure is rethrown as
     * MidasException, so 1 is returned only after a completed call.
     */
    public int processMessage(Message msg)
    {
      Class<?> clazz;
      try
      {
        clazz = Class.forName(XMSHELLPARENT);
        Method method = clazz.getMethod("sendXmMessage", new Class[] {Integer.TYPE, Message.class});
        method.invoke(null, new Object[]{id, msg});
      }
      catch (Exception e)
      {
        throw new MidasException("Message: Unable to send message '" + msg +
                                 "' to X-Midas: " + e, e);
      }

      return 1;
    }

    /**
     * Gives XM.<id>, the same form getXmMessageHandler parses back to this slot.
     */
    public String getID()
    {
      return "XM."+id;
    }

    public String toString()
    {
      return "XM."+id;
    }
  }

  /**
   * A symbol's position in the array is its id, as read by getXmSymbolName.
   */
  private static final String[] xmSymbolNames = {"NULL", "DOT", "CIRCLE", "SQUARE", "PLUS", "CROSS", "UTRI", "DTRI"};

  /**
   * Ids outside 0..7 give null.
   */
  public static String getXmSymbolName(final int id)
  {
    if (id>=0 && id<xmSymbolNames.length)
      return xmSymbolNames[id];
    return null;
  }

  /**
   * Returns the backing array itself, so changes made by callers affect later lookups.
   */
  public static String[] getXmSymbolNames()
  {
    return xmSymbolNames;
  }

  // public AUX numbers the Midas developer can use
  public static final int NAMED_AUX = Integer.MIN_VALUE; // aux name represented by number
  /**
   * String form of NAMED_AUX, compared verbatim by checkAuxName.
   */
  public static final String NAMED_AUX_STR = Integer.toString(NAMED_AUX);

  private static final boolean OLD_NEXTOPT = true;

  /**
   * Strips one leading sign and then handles three cases. The NAMED_AUX string becomes null. An
   * integer becomes the sign plus getAuxName of it, e.g. +98 gives +HOMEPATH while no AUX 98 is
   * defined. Anything else is returned unchanged.
   */
  public static String checkAuxName(String auxname)
  {
    String auxstr = auxname;
    String prefix = "";
    if (auxstr.startsWith("-"))
    {
      auxstr = auxstr.substring(1);
      prefix = "-";
    }
    else if (auxstr.startsWith("+"))
    {
      auxstr = auxstr.substring(1);
      prefix = "+";
    }

    if (auxname.equals(NAMED_AUX_STR))
      auxname = null;
    else if (StringUtil.isInteger(auxstr))
    {
      int auxnum = Convert.o2l(auxstr);
      auxname = prefix + XmUtil.getAuxName(auxnum);
    }

    return auxname;
  }

  /**
   * Delegates to the two-argument form with errchk set.
   */
  public static String getAuxName(int num)
  {
    return getAuxName(num, true);
  }

  // return X-Midas AUX number as string
  public synchronized static String getAuxName(int num, boolean errchk)
  {
    // nxmAuxNumToName gives CWD, HOMEPATH or DAT for 0, 98 or 99 while no AUX of that number is
    // defined, and the decimal text of num otherwise.
    String ret = nxmAuxNumToName(num);

    if (ret == null && Shell.isNeXtOpt())
    {
      // support backward compatible AUX numbers (1-97 skipped)
      if (num == 0)
        ret = "CWD";
      else if (num == 98)
        ret = "HOMEPATH";
      else if (num == 99)
        ret = "DAT";
      else if (num == 0x4000000)
        ret = "RAM";
      else if (num == 0x4000001)
        ret = "XMPIPE";
      else if (num == 0x4000002)
        ret = "HOME";
      else
        throw new MidasException("Can not map AUX number to name in X-Midas at this time.");
    }

    // With errchk cleared, a null result is returned to the caller instead of throwing.
    if (errchk && ret == null)
      throw new MidasException("Illegal AUX number " + num);

    return ret;
  }

  /**
   * Upper bound of plain AUX numbers; each flag below is a single bit just above it.
   */
  public final static int MAX_AUX_NUM = 0x00FFFFFF; // 16777215

  // the following constants are for backward compatibility if using NEXTOPT
  public final static int XM_AUX_FLAG  = 0x01000000; // 16777216
  public final static int NXM_AUX_FLAG = 0x02000000; // 33554432
  /**
   * Its value is the base of the RAM, XMPIPE and HOME numbers used by the NeXtOpt mappings.
   */
  public final static int OLD_AUX_FLAG = 0x04000000; // 67108864

  // return X-Midas AUX name as number
  public synchronized static int getAuxNumber(String auxname)
  {
    // prevent AUX from being set to READ/WRITE/ALL
    if (auxname.equals("READ"))
      throw new MidasException("Invalid AUX name '" + auxname + "'.");
    if (auxname.equals("WRITE"))
      throw new MidasException("Invalid AUX name '" + auxname + "'.");
    if (auxname.equals("ALL"))
      throw new MidasException("Invalid AUX name '" + auxname + "'.");

    // nxmAuxNameToNum maps CWD, HOMEPATH and DAT to 0, 98 and 99 while those AUX entries are free,
    // and numeric text to its value. Any other name becomes NAMED_AUX, which is negative and so
    // reaches the NeXtOpt fallback when that mode is on.
    int ret = nxmAuxNameToNum(auxname);

    if (ret < 0 && Shell.isNeXtOpt())
    {
      // support backward compatible AUX numbers (1-97 skipped)
      if (auxname.equals("CWD"))
        ret = 0;
      else if (auxname.equals("HOMEPATH"))
        ret = 98;
      else if (auxname.equals("DAT"))
        ret = 99;
      else if (auxname.equals("RAM"))
        ret = 0x4000000;
      else if (auxname.equals("XMPIPE"))
        ret = 0x4000001;
      else if (auxname.equals("HOME"))
        ret = 0x4000002;
      else
      {
        // In the fallback, numeric names are parsed with Convert.o2l; any other name throws.
        if (StringUtil.isInteger(auxname))
          ret = Convert.o2l(auxname);
        else
          throw new MidasException("Can not map AUX name '"+auxname+"' X-Midas AUX number at this time.");
      }
    }

    // Outside NeXtOpt mode, a plain name comes back as NAMED_AUX.
    return ret;
  }

  /**
   * Swaps CWD, HOMEPATH and DAT with 0, 98 and 99 in either direction, and gives null for any
   * other name.
   */
  public static String getAuxAlias(String aux)
  {
    String ret = null;

    // prevent AUX from being set to READ/WRITE/ALL
    if (aux.equals("READ"))
      throw new MidasException("Invalid AUX name '" + aux + "'.");
    if (aux.equals("WRITE"))
      throw new MidasException("Invalid AUX name '" + aux + "'.");
    if (aux.equals("ALL"))
      throw new MidasException("Invalid AUX name '" + aux + "'.");

    if (aux.equals("0"))
      ret = "CWD";
    else if (aux.equals("98"))
      ret = "HOMEPATH";
    else if (aux.equals("99"))
      ret = "DAT";
    // Reverse of the above
    else if (aux.equals("CWD"))
      ret = "0";
    else if (aux.equals("HOMEPATH"))
      ret = "98";
    else if (aux.equals("DAT"))
      ret = "99";
    else if (aux.startsWith("_") && aux.endsWith("_"))
      ret = null;
    else
      ret = null;

    // The swap is dropped when an AUX entry already exists under the swapped key, e.g. a defined
    // AUX 98 leaves HOMEPATH without an alias.
    if (ret != null)
    {
      if (XmUtil.auxExists(ret))
        ret = null;
    }

    return ret;
  }

  /**
   * Returns a NeXtMidas AUX number for an X-Midas AUX name
   * @param aux The X-Midas AUX name
   * @return The NeXtMidas AUX number
   */
  private static int nxmAuxNameToNum(String aux)
  {
    // A name maps to its fixed number only while no AUX entry uses that number, so a defined AUX 0
    // makes CWD fall through to NAMED_AUX.
    int num;

    // map "CWD" to AUX 0
    if (aux.equals("CWD") && !auxExists("0"))
      num = 0;
    else if (aux.equals("HOMEPATH") && !auxExists("98"))
      num = 98;
    else if (aux.equals("DAT") && !auxExists("99"))
      num = 99;
    else if (StringUtil.isNumber(aux))
      num = Convert.s2l(aux);
    else
      num = NAMED_AUX;

    return num;
  }

  /**
   * Returns an X-Midas AUX name for a NeXtMidas AUX number
   * @param num The NeXtMidas AUX number
   * @return The X-Midas AUX name
   */
  private static String nxmAuxNumToName(int num)
  {
    // A number that is defined as an AUX entry keeps its decimal text, e.g. 98 rather than
    // HOMEPATH when AUX 98 exists; the result is never null.
    String ret;

    // map AUX 0 to "CWD"
    if (num == 0 && !auxExists("0"))
      ret = "CWD";
    else if (num == 98 && !auxExists("98"))
      ret = "HOMEPATH";
    else if (num == 99 && !auxExists("99"))
      ret = "DAT";
    else
      ret = Integer.toString(num);

    return ret;
  }

  private static boolean auxExists(String aux)
  {
    // Reads the AUX subtable of the shared context's results, keyed by the AUX identifier as a
    // string.
    Table t = Shell.getSharedMidasContext().getResults();
    Table auxes = t.getTable("AUX");
    return auxes.containsKey(aux);
  }

  /**
   * Bit flags for genmsg's format argument; both may be set to write tables and includes in one
   * call.
   */
  public static final int GENMSG_TBL = 1;
  public static final int GENMSG_INC = 2;

  /**
   * Reads messages.cfg from each option named in opt and curdir and from the fixed SYS list (plus
   * XBC when xmdisk is null). It merges the definitions and writes the tables and/or includes that
   * format selects into the opt option tree.
   */
  public static void genmsg(Midas midas, String xmdisk, String opt, String curdir, int format)
  {
    // A null or empty opt is rejected before any file is opened.
    if (opt == null)
      throw new MidasException("GenMsg: Unknown option OPT=" + opt);

    if (opt.length() <= 0)
      throw new MidasException("GenMsg: Unknown option OPT=" + opt);

    String mlopt = "SYS";
    if (xmdisk == null)
      mlopt += ",XBC";

    Table fhandles = new Table();
    // Entries of one character are skipped, and an option whose messages.cfg does not open is left
    // out, because openFile returns null on a failed input open.
    Parser p = new Parser(opt + "," + curdir + "," + mlopt);
    p.clean(true);
    for (int n = 1; n <= p.elements(); n++)
    {
      final String optUC = p.get(n).toUpperCase();
      if (optUC.length() > 1)
      {
        TextFile ffnInFilem = openFile(midas, xmdisk, "messages.cfg", "cfg", optUC, true);
        if (ffnInFilem != null)
        {
          // A duplicate option keeps the handle opened first and closes the new one.
          if (fhandles.containsKey(optUC)) //skip if already opened
            ffnInFilem.close();
          else
            fhandles.put(optUC, ffnInFilem);
        }
      }
    }

    Table msgdefs = new Table();

    String allOpts[] = fhandles.getKeys();
    // Files are processed in reverse key order. A later file's NAME replaces an earlier definition
    // of the same name with a warning, so key order decides which definition wins.
    for (int n=allOpts.length-1; n>=0; n--)
    {
      TextFile ffnInFilem = (TextFile) fhandles.get(allOpts[n]);
      XmUtil.processInputFile(midas, msgdefs, ffnInFilem, allOpts[n]);
      ffnInFilem.close();
    }

    // A null xmdisk writes messages.tbl, otherwise qmessages.tbl; getKeyList supplies the list of
    // options for the header.
    if ((format & XmUtil.GENMSG_TBL) != 0)
    {
      if (xmdisk == null)
        writeMessagesTbl(midas, xmdisk, msgdefs, opt, curdir, fhandles.getKeyList());
      else
        writeQmessagesTbl(midas, xmdisk, msgdefs, opt, curdir, fhandles.getKeyList());
    }

    // qmessdecl.h includes qmessdef.h or qmessdef.hh, and all of them are written by this block.
    if ((format & XmUtil.GENMSG_INC) != 0)
    {
      String cfgOpts[] = fhandles.getKeys();
      writeQmessagesInc(midas, xmdisk, msgdefs, opt);
      writeQmessdeclInc(midas, xmdisk, msgdefs, opt, cfgOpts);
      writeQmessdefInc(midas, xmdisk, msgdefs, opt, cfgOpts);
      writeQmessdeclHeader(midas, xmdisk, msgdefs, opt, cfgOpts);
      writeQmessdefHeader(midas, xmdisk, msgdefs, opt, cfgOpts, false);
      writeQmessdefHeader(midas, xmdisk, msgdefs, opt, cfgOpts, true);
    }
  }

  /**
   * Parses one messages.cfg into msgdefs. A NAME entry starts a definition, TYPE:TAG entries add
   * tags, USES copies another definition's shared tags, INFOALIAS sets the alias, and SHARED
   * closes the list of tags that later USES entries may copy. Entries on one line are separated by
   * commas, and text after ! becomes the comment for the entries on that line.
   */
  private static void processInputFile(Midas midas, Table msgdefs, TextFile ffnIn, String opt)
  {
    Table curdef = null;
    Table curtags = null;
    String shared = null;
    String line = ffnIn.read();
    String nxtline = ffnIn.read();

    while (line != null)
    {
      String comment = null;
      line = line.trim();
      line = line.replace('\t', ' ');

      if (line.startsWith("&"))
        throw new MidasException("CONVERT: Can not handle line-continuations yet.");

      // Double quotes left of the comment become single quotes; the same comment is attached to
      // every entry on the line.
      int idx = line.indexOf('!'); // found comment
      if (idx >= 0)
      {
        comment = line.substring(idx + 1).trim();
        line = line.substring(0, idx).trim().replace('\"', '\'');
      }
      else
        line = line.trim();

      String extra = null;
      while (line != null && line.length() > 0)
      {
        int pos = line.indexOf(',');
        if (pos > 0)
        {
          extra = line.substring(pos + 1).trim();
          line = line.substring(0, pos).trim();
        }
        else
          extra = null;

        String uLine = line.toUpperCase();
        if (line.length() == 0)
          ;
        else if (uLine.startsWith("NAME "))
        {
          // Starting a new NAME first finalises the previous definition's type and slots.
          if (curdef != null)
            updateTypeStr(curdef);

          curdef = new Table();
          curtags = new Table();
          // An empty shared string means tags are being collected for a later SHARED entry; after
          // SHARED it becomes null and further tags are no longer collected.
          shared = "";

          String name = uLine.substring(5).trim();
          if (msgdefs.containsKey(name))
            midas.warning("Message /" + name + "/ overridden by definition in " + opt + " option.");

          msgdefs.setKey(name, curdef);
          curdef.setKey("TAGS", curtags);
          String msgName = name;
          // Names ending in INFO are stored as = plus the stem and then cut to 8 characters, e.g.
          // STATUSINFO becomes =STATUS; the msgdefs key keeps the full name.
          if (msgName.endsWith("INFO"))
            msgName = "=" + msgName.substring(0, msgName.length() - 4);

          if (msgName.length() > 8)
            msgName = msgName.substring(0, 8);
          curdef.setKey("NAME", msgName);

          if (comment != null)
            curdef.setKey("COMMENT", comment);
        }
        else if (curdef == null || curtags == null)
          throw new MidasException("Illegal definition " + line);
        else if (uLine.startsWith("USES "))
          shared = copySharedTags(msgdefs, curtags, shared, uLine.substring(5).trim());
        else if (uLine.startsWith("INFOALIAS "))
          curdef.setKey("INFOALIAS", uLine.substring(10).trim());
        else if (uLine.equals("SHARED"))
        {
          curdef.setKey("SHARED", shared);
          shared = null;
        }
        else
        {
          // A tag entry is upper-cased TYPE:NAME; an entry with no colon makes substring throw
          // StringIndexOutOfBoundsException.
          idx = line.indexOf(':');

          Table datadef = new Table();
          String type = uLine.substring(0, idx);
          String name = uLine.substring(idx + 1);

          datadef.setKey("TYPE", type);
          if (comment != null)
            datadef.setKey("COMMENT", comment);

          curtags.setKey(name, datadef);
          // While a shared list is open, each tag name is appended to it for the SHARED entry.
          if (shared != null)
            shared = shared.length() == 0 ? name : shared + "," + name;
        }

        line = extra;
      }

      // Finalises after every physical line, so type and slots always reflect the tags read so
      // far.
      if (curdef != null)
        updateTypeStr(curdef);

      line = nxtline;
      nxtline = ffnIn.read();
    }
  }

  /**
   * Derives TYPE, NSLOTS, NHSLOTS and, for mixed messages, TYPES from the tags in key order. TYPE
   * is the common letter when every tag has the same one-letter type, otherwise H. TYPES
   * run-length encodes runs of equal types, e.g. tags D,D,L,F give 2DLF.
   */
  private static void updateTypeStr(Table def)
  {
    Table tags = def.getTable("TAGS");
    String tagNames[] = tags.getKeys();
    String currmtype = null;
    int count = 0;
    int numbytes = 0;
    char basetype = ' ';

    StringBuilder mtype = new StringBuilder();

    for (int i = 0; i < tagNames.length; i++)
    {
      String imtype = tags.getTable(tagNames[i]).getS("TYPE");
      numbytes += getBytesForMsgType(imtype);
      if (i == 0)
        basetype = imtype.length() == 1 ? imtype.charAt(0) : 'H';
      else if (imtype.length() != 1 || imtype.charAt(0) != basetype)
        basetype = 'H';

      if (currmtype == null)
      {
        currmtype = imtype;
        count = 1;
      }
      else if (imtype.equals(currmtype))
        count++;
      else
      {
        if (currmtype != null)
        {
          if (count > 1)
            mtype.append(count);
          mtype.append(currmtype);
        }
        currmtype = imtype;
        count = 1;
      }
    }

    if (currmtype != null)
    {
      if (count > 1)
        mtype.append(count);
      mtype.append(currmtype);
    }

    // With no tags, TYPE is a single space and NSLOTS equals SLOTS_MQH.
    def.setKey("TYPE", Character.toString(basetype));

    if (basetype == 'H')
    {
      // Data bytes are rounded up to whole 8-byte slots and the header slots are added, e.g. 20
      // data bytes in a mixed message give 3 + 15 = 18.
      def.setKey("NSLOTS", Integer.toString((numbytes + 7) / 8 + SLOTS_MQH_H));
      def.setKey("NHSLOTS", Integer.toString(SLOTS_MQH_H));
      def.setKey("TYPES", mtype.toString());
    }
    else
    {
      def.setKey("NSLOTS", Integer.toString((numbytes + 7) / 8 + SLOTS_MQH));
      def.setKey("NHSLOTS", Integer.toString(SLOTS_MQH));
    }
  }

  /**
   * Adds to curtags every tag that definition name listed under SHARED, and appends those names to
   * the current shared list if one is open. An unknown name throws; a definition with no SHARED
   * list adds nothing.
   */
  private static String copySharedTags(Table msgdefs, Table curtags, String shared, String name)
  {
    Table def = msgdefs.getTable(name);
    if (def != null)
    {
      String usestags = def.getS("SHARED");
      if (usestags != null && usestags.length() > 0)
      {
        Table sharedtags = def.getTable("TAGS");
        String[] str = usestags.split(",");
        for (int j = 0; j < str.length; j++)
          curtags.setKey(str[j], sharedtags.getTable(str[j]));
        if (shared != null)
          shared = shared.length() == 0 ? usestags : shared + "," + usestags;
      }

      return shared;
    }
    else
      throw new MidasException("Can not include " + name + " for USES " + name);
  }

  /**
   * Resolves fname in the area directory of an option. With xmdisk set, SYS is found under
   * xmdisk/xm and NXM under nxm.sys. Any option known to the option tree uses nxm.<opt>.<area>.
   * Otherwise, with xmdisk set, the XMAREA_<OPT> environment directory is used with a warning. If
   * none of these matches, it throws.
   */
  private static TextFile openFile(Midas midas, String xmdisk, String fname, String area, String opt, boolean input)
  {
    Table allOpts = OptionTree.getAllOptions(midas);
    String filename = null;
    int options = input ? 33 : 4130; // open flags for input or output

    String optUC = opt.toUpperCase();
    opt = opt.toLowerCase();
    area = area.toLowerCase();
    if (xmdisk != null && opt.equals("sys")) // X-Midas
      filename = xmdisk + "/xm/" + area + "/" + fname;
    else if (xmdisk != null && opt.equals("nxm"))
      filename = "nxm.sys." + area + "." + fname;
    else if (allOpts.containsKey(optUC))
      filename = "nxm." + opt + "." + area + "." + fname; //NeXtMidas
    else if (xmdisk != null)
    {
      // (old style) add opt that might not have come to MIDAS core
      String optdir = Import.getEnv("XMAREA_" + optUC);
      if (optdir != null)
      {
        midas.warning("Option tree " + optUC + " not defined in NeXtMidas, using " + optdir + " for now.");
        filename = optdir + "/" + area + "/" + fname;
      }
    }

    if (filename == null)
      throw new MidasException("Option tree " + optUC + " undefined.");

    FileName fnFname = new FileName(filename, FileName.FNCase.KeepCase);
    TextFile file = new TextFile(fnFname);
    file.open(options);

    // A failed input open returns null so callers can skip that option; a failed output open
    // throws.
    if (!file.open())
    {
      if (!input)
        throw new MidasException("GENNMMSG: Can not open output file " + file.getURL());

      file = null;
    }
    else if (!input)
      midas.info("Creating " + file.getURL());

    return file;
  }

  /**
   * Writes a ! comment header, then the whole definitions table via Table.toTextFile.
   */
  private static void writeMessagesTbl(Midas midas, String xmdisk, Table msgdefs, String opt, String curdir, String cfgOpts)
  {
    TextFile ffnOutm = openFile(midas, xmdisk, "messages.tbl", "cfg", opt, false);

    ffnOutm.writeln("!");
    ffnOutm.writeln("! ** This file was autogenerated by CONVERT " + opt + " MSGCFG2TBL **");
    ffnOutm.writeln("! ** DO NOT MODIFY! **");
    ffnOutm.writeln("!");
    ffnOutm.writeln("! Contains the NeXtMidas message mappings for X-Midas messages.");
    ffnOutm.writeln("! These mappings are used when running an X-Midas command from");
    ffnOutm.writeln("! NeXtMidas using the XBC option tree. Please see qmessages.tbl");
    ffnOutm.writeln("! (if present) for message mapping used when NeXtMidas is run as");
    ffnOutm.writeln("! an X-Midas option tree.");
    ffnOutm.writeln("!");
    ffnOutm.writeln("! FOR     OPT : " + opt);
    ffnOutm.writeln("! CURRENT PATH: " + curdir);
    ffnOutm.writeln("! Option trees with messages.cfg in PATH: " + cfgOpts);
    ffnOutm.writeln("!");
    msgdefs.toTextFile(ffnOutm);
    ffnOutm.close();
  }

  /**
   * Same layout as writeMessagesTbl under the qmessages.tbl name, with header text for running an
   * X-Midas option tree.
   */
  private static void writeQmessagesTbl(Midas midas, String xmdisk, Table msgdefs, String opt, String curdir, String cfgOpts)
  {
    TextFile ffnOutq = openFile(midas, xmdisk, "qmessages.tbl", "cfg", opt, false);

    ffnOutq.writeln("!");
    ffnOutq.writeln("! ** This file was autogenerated by CONVERT " + opt + " MSGCFG2TBL **");
    ffnOutq.writeln("! ** DO NOT MODIFY! **");
    ffnOutq.writeln("!");
    ffnOutq.writeln("! Contains the NeXtMidas message mappings for X-Midas messages.");
    ffnOutq.writeln("! These mappings are used when NeXtMidas is running an X-Midas");
    ffnOutq.writeln("! option tree. Please see messages.tbl (if present) for message");
    ffnOutq.writeln("! mapping used by the XBC option tree.");
    ffnOutq.writeln("!");
    ffnOutq.writeln("! FOR     OPT : " + opt);
    ffnOutq.writeln("! CURRENT PATH: " + curdir);
    ffnOutq.writeln("! Option trees with messages.cfg in PATH: " + cfgOpts);
    ffnOutq.writeln("!");
    msgdefs.toTextFile(ffnOutq);
    ffnOutq.close();
  }

  /**
   * Its content is fixed: three Fortran include lines.
   */
  private static void writeQmessagesInc(Midas midas, String xmdisk, Table msgdefs, String opt)
  {
    TextFile ffnOuti = openFile(midas, xmdisk, "qmessages.inc", "inc", opt, false);

    ffnOuti.writeln("c************");
    ffnOuti.writeln("c  Description: Contains common X-Midas system message definitions,");
    ffnOuti.writeln("c  declared structures of their types, and the bit values used by MSGMASK");
    ffnOuti.writeln("c************");
    ffnOuti.writeln("");
    ffnOuti.writeln("");
    ffnOuti.writeln("\tinclude 'qmessdef.inc'");
    ffnOuti.writeln("\tinclude 'qmessdecl.inc'");
    ffnOuti.writeln("\tinclude 'msgmask.inc'");
    ffnOuti.close();
  }

  /**
   * Lists each configured option together with the messages.cfg path that Shell.getOptPath gives
   * for it.
   */
  private static void writeFortranHeaderComments(TextFile ffnOut, String opt, String cfgOpts[])
  {
    ffnOut.writeln("c");
    ffnOut.writeln("c Automatically generated by CONVERT " + opt + " MSGCFG2INC");
    ffnOut.writeln("c");
    ffnOut.writeln("c Configuration: " + opt);
    for (String cfgOpt: cfgOpts)
      ffnOut.writeln("c   Option " + cfgOpt + " from " + Shell.getOptPath(cfgOpt, "cfg") + "messages.cfg");
  }

  /**
   * Declares one record MQH_<key> per definition, adding a second tab for short names to keep the
   * columns aligned, then the generic MQH and MQD records.
   */
  private static void writeQmessdeclInc(Midas midas, String xmdisk, Table msgdefs, String opt, String cfgOpts[])
  {
    TextFile ffnOut = openFile(midas, xmdisk, "qmessdecl.inc", "inc", opt, false);
    String[] names = msgdefs.getKeys();

    writeFortranHeaderComments(ffnOut, opt, cfgOpts);
    ffnOut.writeln("");
    for (String name : names)
    {
      String recordName = "MQH_" + name;
      if (recordName.length() < 15) // tab if we can
        ffnOut.writeln("\trecord /" + recordName + "/\t\t" + recordName);
      else
        ffnOut.writeln("\trecord /" + recordName + "/\t" + recordName);
    }
    ffnOut.writeln("");
    ffnOut.writeln("\trecord /MQ_HEADER/\tMQH");
    ffnOut.writeln("\trecord /MQ_DATA/\tMQD");
    ffnOut.close();
  }

  /**
   * Writes, per definition, a header STRUCTURE whose initial values are its slot counts, plus a
   * data STRUCTURE when it has tags. It collects a MAP for each data structure into the MQ_DATA
   * union, followed by raw buffer views.
   */
  private static void writeQmessdefInc(Midas midas, String xmdisk, Table msgdefs, String opt, String cfgOpts[])
  {
    TextFile ffnOut = openFile(midas, xmdisk, "qmessdef.inc", "inc", opt, false);

    final int INFO = 0, MODE = 0;
    ArrayList<String> mapping = new ArrayList<String>();
    String names[] = msgdefs.getKeys();
    int lengthMqh = 0, lengthMqd = 0;

    writeFortranHeaderComments(ffnOut, opt, cfgOpts);
    ffnOut.writeln("");
    ffnOut.writeln("\tinclude 'queue.inc'");
    ffnOut.writeln("");

    for (int i = 0; i < names.length; i++)
    {
      Table def = msgdefs.getTable(names[i]);
      Table tags = def.getTable("TAGS");
      String tagNames[] = tags.getKeys();
      int ndata = tagNames.length;
      // Appending a space keeps charAt(0) valid when TYPE is missing or empty.
      char type = (def.getS("TYPE", "") + " ").charAt(0);
      int nslots = def.getI("NSLOTS");
      int nhslots = def.getI("NHSLOTS");
      String name = def.getS("NAME");
      // INFOALIAS renames the info field; without it the field stays info.
      String alias = def.getS("INFOALIAS", "info").toLowerCase();
      String types = def.getS("TYPES", "");
      int ntypes = types.length();

      // L_mqh ends as the largest header size over all definitions, e.g. 120 if any is mixed;
      // L_mqd is LENGTH_MQD when there is at least one definition, else 0.
      lengthMqh = Math.max(lengthMqh, nhslots * 8);
      lengthMqd = LENGTH_MQD;

      ffnOut.writeln("\tSTRUCTURE /MQH_" + names[i] + "/");
      ffnOut.writeln("\t  integer*4\treader");
      ffnOut.writeln("\t  integer*2\tnslots\t/" + nslots + "/");
      ffnOut.writeln("\t  character*1\ttype\t/'" + type + "'/");
      ffnOut.writeln("\t  byte\t\tnhslots\t/" + nhslots + "/");
      ffnOut.writeln("\t  integer*4\tsender");
      ffnOut.writeln("\t  integer*4\tndata\t/" + ndata + "/");
      ffnOut.writeln("\t  integer*4\t" + alias + "\t/" + INFO + "/");
      ffnOut.writeln("\t  integer*4\tmode\t/" + MODE + "/");
      ffnOut.writeln("\t  character*8\tname\t/'" + name + "'/");

      // Only mixed messages get the ntype count and the types string.
      if (type == 'H')
      {
        ffnOut.writeln("\t  integer*2\tntype\t/" + ntypes + "/");
        ffnOut.writeln("\t  character*86\ttypes\t/'" + types + "'/");
      }

      ffnOut.writeln("\tEND STRUCTURE");
      ffnOut.writeln("");

      if (tagNames.length > 0)
      {
        ffnOut.writeln("\tSTRUCTURE /MQD_" + names[i] + "/");

        for (String tagName : tagNames)
        {
          String ntype = getFortranMsgTypeDef(tags.getTable(tagName).getS("TYPE"));
          ffnOut.writeln("\t  " + ntype + "\t" + tagName.toLowerCase());
        }

        ffnOut.writeln("\tEND STRUCTURE");
        mapping.add("\t    MAP");
        mapping.add("\t      RECORD /MQD_" + names[i] + "/ " + names[i]);
        mapping.add("\t    END MAP");
      }

      ffnOut.writeln("");
    }

    ffnOut.writeln("\tinteger*4\tL_mqh, L_mqd");
    ffnOut.writeln("\tparameter (L_mqh=" + lengthMqh + ")");
    ffnOut.writeln("\tparameter (L_mqd = " + lengthMqd + ")");

    ffnOut.writeln("");
    ffnOut.writeln("\tSTRUCTURE /MQ_DATA/");
    ffnOut.writeln("\t  UNION");

    for (String map : mapping)
      ffnOut.writeln(map);

    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      byte\tbbuf(L_mqd)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      integer*2\tibuf(L_mqd/2)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      integer*4\tlbuf(L_mqd/4)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      real*4\tfbuf(L_mqd/4)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      real*8\tdbuf(L_mqd/8)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      character*8\tabuf(L_mqd/8)");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t    MAP");
    ffnOut.writeln("\t      character*(L_mqd)\tsbuf");
    ffnOut.writeln("\t    END MAP");
    ffnOut.writeln("\t  END UNION");
    ffnOut.writeln("\tEND STRUCTURE");

    ffnOut.close();
  }

  /**
   * E.g. qmessdef.hh becomes XM_QMESSDEF_HH_, used as the include guard.
   */
  private static String getPoundDefineName(String filename)
  {
    return "XM_" + filename.replace('.', '_').toUpperCase() + "_";
  }

  /**
   * Renders str as a C brace list of exactly outlen character literals, padding with spaces and
   * dropping extra characters, e.g. ("AB", 3) gives {'A','B',' '}. The first element is written
   * before the loop so commas fall only between elements; an outlen below 1 still yields one
   * element.
   */
  private static String toCharArray(String str, int outlen)
  {
    StringBuilder sb = new StringBuilder(outlen * 4 + 2);
    sb.append('{');
    int strlen = str.length();

    char ch = strlen > 0 ? str.charAt(0) : ' ';
    sb.append('\'').append(ch).append('\'');
    for (int i = 1; i < outlen; i++)
    {
      ch = i < strlen ? str.charAt(i) : ' ';
      sb.append(",'").append(ch).append('\'');
    }
    sb.append('}');

    return sb.toString();
  }

  private static void writeCHeaderComments(TextFile ffnOut, String opt, String cfgOpts[])
  {
    ffnOut.writeln("/*");
    ffnOut.writeln(" * Automatically generated by CONVERT " + opt + " MSGCFG2INC");
    ffnOut.writeln(" *");
    ffnOut.writeln(" * Configuration: " + opt);
    for (String cfgOpt: cfgOpts)
      ffnOut.writeln(" *   Option " + cfgOpt + " from " + Shell.getOptPath(cfgOpt, "cfg") + "messages.cfg");
    ffnOut.writeln(" */");
  }

  /**
   * C++ builds declare headers whose constructors set their fields. C builds initialise each
   * header from the mqh_<name>_INIT macro in qmessdef.h and map mqd to the union member.
   */
  private static void writeQmessdeclHeader(Midas midas, String xmdisk, Table msgdefs, String opt, String cfgOpts[])
  {
    String outfilename = "qmessdecl.h";
    String definename = getPoundDefineName(outfilename);
    TextFile ffnOut = openFile(midas, xmdisk, outfilename, "inc", opt, false);
    String[] names = msgdefs.getKeys();

    // With the #define just before the closing #endif, repeated inclusion is a no-op.
    ffnOut.writeln("#ifndef " + definename);
    ffnOut.writeln("");
    writeCHeaderComments(ffnOut, opt, cfgOpts);
    ffnOut.writeln("");
    ffnOut.writeln("#ifdef __cplusplus");
    ffnOut.writeln("#include \"qmessdef.hh\"");
    ffnOut.writeln("#else");
    ffnOut.writeln("#include \"qmessdef.h\"");
    ffnOut.writeln("#endif");
    ffnOut.writeln("");
    ffnOut.writeln("#ifdef __cplusplus");
    ffnOut.writeln("");
    for (String name : names)
    {
      String recName = "MQH_" + name;
      ffnOut.writeln("static mqh_" + StringUtil.padRight(name, 23) + " " + recName + ";");
    }
    ffnOut.writeln("");
    ffnOut.writeln("static MQ_HEADER MQH;");
    ffnOut.writeln("static MQ_DATA   MQD;");
    ffnOut.writeln("");
    ffnOut.writeln("#else");
    ffnOut.writeln("");
    for (String name : names)
    {
      String recordName = "mqh_" + name;
      String recName = "MQH_" + name;

      ffnOut.writeln("static mqh_" + StringUtil.padRight(name, 23) + " " + recName + " = " + recordName + "_INIT;");
    }
    ffnOut.writeln("");
    ffnOut.writeln("static mq_HEADER MQH;");
    ffnOut.writeln("static mq_DATA   MQD;");
    ffnOut.writeln("");
    ffnOut.writeln("#define mqd MQD.MQD_UNION");
    ffnOut.writeln("#endif");
    ffnOut.writeln("");
    ffnOut.writeln("#define " + definename);
    ffnOut.writeln("#endif /* " + definename + " */");

    ffnOut.close();
  }

  /**
   * Writes qmessdef.h for C or qmessdef.hh for C++ from the same definitions. Per message it
   * writes a header type carrying its slot values and, when there are tags, a data type. It ends
   * with L_mqh, L_mqd and the MQ_DATA union of all data types and raw buffers.
   */
  private static void writeQmessdefHeader(Midas midas, String xmdisk, Table msgdefs, String opt, String cfgOpts[], boolean cpp)
  {
    String outfilename = "qmessdef" + (cpp ? ".hh" : ".h");
    String definename = getPoundDefineName(outfilename);
    TextFile ffnOut = openFile(midas, xmdisk, outfilename, "inc", opt, false);

    final int INFO = 0, MODE = 0, SENDER = 0, READER = 0;
    ArrayList<String> mapping = new ArrayList<String>();
    String names[] = msgdefs.getKeys();
    int lengthMqh = 0, lengthMqd = 0;

    if (cpp)
      ffnOut.writeln("// -*- C++ -*-");
    ffnOut.writeln("#ifndef " + definename);
    ffnOut.writeln("");
    writeCHeaderComments(ffnOut, opt, cfgOpts);
    ffnOut.writeln("");
    if (cpp)
      ffnOut.writeln("#include <queue.h>");
    else
      ffnOut.writeln("#include \"queue.h\"");
    ffnOut.writeln("");

    for (String name : names)
    {
      Table def = msgdefs.getTable(name);
      Table tags = def.getTable("TAGS");
      String tagNames[] = tags.getKeys();
      int ndata = tagNames.length;
      char type = (def.getS("TYPE", "") + " ").charAt(0);
      int nslots = def.getI("NSLOTS");
      int nhslots = def.getI("NHSLOTS");
      String origname = def.getS("NAME");
      String alias = def.getS("INFOALIAS", "info").toLowerCase();
      String types = def.getS("TYPES", "");
      int ntypes = types.length();

      lengthMqh = Math.max(lengthMqh, nhslots * 8);
      lengthMqd = LENGTH_MQD;

      if (cpp)
      {
        ffnOut.writeln("");
        ffnOut.writeln("struct mqh_" + name + " : public MQ_HEADER {");
        // A non-default alias becomes a reference member bound to info in the constructor's
        // initialiser list, so both names reach the same field.
        if (!"info".equals(alias))
        {
          ffnOut.writeln("  int_4& " + alias + "; // .info field alias");
          ffnOut.writeln("  mqh_" + name + " () : ");
          ffnOut.writeln("  " + alias + "(info)");
        }
        else
          ffnOut.writeln("  mqh_" + name + " ()");
        ffnOut.writeln("  {");
        ffnOut.writeln("    nslots = " + nslots + ";");
        ffnOut.writeln("    type = '" + type + "';");
        ffnOut.writeln("    nhslots = " + nhslots + ";");
        ffnOut.writeln("    ndata = " + ndata + ";");
        ffnOut.writeln("    " + alias + " = " + INFO + ";");
        ffnOut.writeln("    mode = " + MODE + ";");
        ffnOut.writeln("    name = \"" + origname + "\";");
        if (type == 'H')
        {
          ffnOut.writeln("    ntype = " + ntypes + ";");
          ffnOut.writeln("    types = \"" + types + "\";");
        }
        ffnOut.writeln("  }");
        ffnOut.writeln("};");
      }
      else
      {
        ffnOut.writeln("");
        ffnOut.writeln("typedef struct");
        ffnOut.writeln("{");
        ffnOut.writeln("  int_4        reader;");
        ffnOut.writeln("  int_2        nslots;");
        ffnOut.writeln("  char         type;");
        ffnOut.writeln("  int_1        nhslots;");
        ffnOut.writeln("  int_4        sender;");
        ffnOut.writeln("  int_4        ndata;");
        ffnOut.writeln("  int_4        " + alias + ";");
        ffnOut.writeln("  int_4        mode;");
        ffnOut.writeln("  char         name[8];");
        if (type == 'H')
        {
          ffnOut.writeln("  int_2        ntype;");
          ffnOut.writeln("  char         types[86];");
        }
        ffnOut.writeln("} mqh_" + name + ";");
        ffnOut.writeln("");
        // The initializer lists all fields, including ntype and types, in declaration order. The
        // character type is written as a character literal.
        ffnOut.writeln("#define mqh_" + name + "_INIT {" + READER + "," + nslots + ",'" + type + "'," + nhslots + "," + SENDER + "," + ndata + "," + INFO + "," + MODE + "," + toCharArray(origname, 8) + "," + ntypes + "," + toCharArray(types, 86) + "}");
      }
      ffnOut.writeln("");

      if (tagNames.length > 0)
      {
        if (cpp)
          ffnOut.writeln("struct MQD_" + name + " {");
        else
          ffnOut.writeln("typedef struct \n{");

        for (String tagName : tagNames)
        {
          String mtype = tags.getTable(tagName).getS("TYPE");
          String ntype = getCMsgTypeDef(mtype, tagName.toLowerCase(), cpp);

          ffnOut.writeln("  " + ntype + ";");
        }

        if (cpp)
          ffnOut.writeln("};");
        else
          ffnOut.writeln("} MQD_" + name + ";");

        // Names are padded to 23 characters so member names line up inside the union.
        mapping.add("      MQD_" + StringUtil.padRight(name, 23) + " " + name + ";");
      }

      ffnOut.writeln("");
    }

    ffnOut.writeln("");
    ffnOut.writeln("#define L_mqh " + lengthMqh);
    ffnOut.writeln("#define L_mqd " + lengthMqd);
    ffnOut.writeln("");

    ffnOut.writeln("");
    // C wraps the union in a struct as MQD_UNION, the member that qmessdecl.h's mqd macro refers
    // to, and names the typedef MQ_DATA under C++ and mq_DATA otherwise.
    if (cpp)
      ffnOut.writeln("union MQ_DATA {");
    else
    {
      ffnOut.writeln("typedef struct");
      ffnOut.writeln("{");
      ffnOut.writeln("  union");
      ffnOut.writeln("  {");
    }

    for (String map : mapping)
      ffnOut.writeln(map);

    ffnOut.writeln("");
    ffnOut.writeln("      int_1                   bbuf[L_mqd];");
    ffnOut.writeln("      int_2                   ibuf[L_mqd/2];");
    ffnOut.writeln("      int_4                   lbuf[L_mqd/4];");
    ffnOut.writeln("      real_4                  fbuf[L_mqd/4];");
    ffnOut.writeln("      real_8                  dbuf[L_mqd/8];");

    // C++ uses fstring objects for the string buffers, while C declares abuf as a plain L_mqd-byte
    // char array.
    if (cpp)
    {
      ffnOut.writeln("      fstring<8>              abuf[L_mqd/8];");
      ffnOut.writeln("      fstring<L_mqd>          sbuf;");
      ffnOut.writeln("}; // end union MQ_DATA");
    }
    else
    {
      ffnOut.writeln("      char                    abuf[L_mqd];");
      ffnOut.writeln("      char                    sbuf[L_mqd];");
      ffnOut.writeln("  } MQD_UNION;");
      ffnOut.writeln("#ifdef __cplusplus");
      ffnOut.writeln("} MQ_DATA;");
      ffnOut.writeln("#else");
      ffnOut.writeln("} mq_DATA;");
      ffnOut.writeln("#endif");
    }
    ffnOut.writeln("");
    ffnOut.writeln("#define " + definename);
    ffnOut.writeln("#endif /* " + definename + " */");

    ffnOut.close();
  }
}
