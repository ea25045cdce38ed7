/*
 * Holds the byte codes of a remote manager message protocol: function codes, positions of message
 * fields, channel, data, adjustment, stream and auxiliary data types. The only behaviour is
 * functionName, which turns a function byte into text through functionList, indexed from SET, with
 * MINFUNCTION and MAXFUNCTION bounding that table.
 */
package nxm.sys.inc;

/**
 * Remote Manager Interface Function Codes
 */

public interface RmifInterface {

  // general function codes
  public final static byte SET = (byte) 101;
  public final static byte GET = (byte) 102;
  public final static byte RET = (byte) 103;
  public final static byte ACK = (byte) 104;
  public final static byte OPEN = (byte) 105;
  public final static byte CLOSE = (byte) 106;
  public final static byte SEND = (byte) 107;
  public final static byte RECV = (byte) 108;
  public final static byte PING = (byte) 109;
  public final static byte PONG = (byte) 110;
  public final static byte DHDR = (byte) 111;
  public final static byte DBUF = (byte) 112;
  public final static byte ADDR = (byte) 113;
  public final static byte MODIFY = (byte) 114;
  public final static byte OPENED = (byte) 115;
  public final static byte CLOSED = (byte) 116;
  public final static byte DBUFC = (byte) 117;
  public final static byte DBUFD = (byte) 118;
  public final static byte DBUFZ = (byte) 119;

  public final static byte DBUFX = (byte) 120; // unspecified ...
  public final static byte GETPROP = (byte) 121; // Get properties
  public final static byte RETPROP = (byte) 122; // Return properties
  public final static byte RECEIPT = (byte) 123; // Posted message receipt
  public final static byte LINKTEST = (byte) 124; // Linktest reply/record
  public final static byte MFTP = (byte) 125; // Reliable file transfer

  public final static byte DROPPED = (byte) 0;

  /**
   * Position i names code SET + i, so the order must follow the codes from 101 upward; positions
   * 18 and 19, codes 119 and 120, read <UNSPECIFIED>, and MFTP at position 24 is last.
   */
  static final String[] functionList = { "SET", "GET", "RET", "ACK", "OPEN", "CLOSE", "SEND", "RECV", "PING", "PONG",
      "DHDR", "DBUF", "ADDR", "MODIFY", "OPENED", "CLOSED", "DBUFC", "DBUFD", "<UNSPECIFIED>", "<UNSPECIFIED>",
      "GETPROP", "RETPROP", "RECEIPT", "LINKTEST", "MFTP" };

  public static String functionName(byte func) {
    // For example PING is 109, 109 - 101 = 8, and functionList[8] is PING. Because byte is signed,
    // 126, 127 and every negative byte yield Unknown, and the range test runs before the array
    // read, so the index stays within 0 to 24.
    return (func >= SET && func <= MAXFUNCTION) ? functionList[func - SET] : func == DROPPED ? "Dropped" : "Unknown";
  }

  public static final int MINFUNCTION = SET;
  /**
   * With 25 names starting at 101 this gives 125, the MFTP code; appending a name to functionList
   * widens the range functionName accepts.
   */
  public static final int MAXFUNCTION = MINFUNCTION + functionList.length - 1;

  // field indices into message segments
  public final static byte FUNC = 0;
  public final static byte FLAG = 1;
  public final static byte INFO = 2;
  public final static byte REP = 3;
  public final static byte SEQ = 4;
  public final static byte TRY = 5;
  public final static byte RPT = 6;
  public final static byte ADJ = 7;
  public final static byte DATA = 8;

  // logical channel codes
  public final static byte RDP = (byte) 0;
  public final static byte UDP = (byte) 1;
  public final static byte TCP = (byte) 2;
  public final static byte IDP = (byte) 3;
  public final static String protocolList = "RDP,UDP,TCP,IDP";

  // data types
  public final static byte TYPE_RAW = (byte) 0;
  public final static byte TYPE_BINARY = (byte) 1;
  public final static byte TYPE_XML = (byte) 2;
  public final static byte TYPE_ASCII = (byte) 3;

  // adjustment bitmap
  public final static byte ADJ_TIME = (byte) 0x10;
  /**
   * The three adjustment values occupy separate bits, so they can be combined with OR and tested
   * with AND.
   */
  public final static byte ADJ_OFFSET = (byte) 0x20;
  public final static byte ADJ_USER = (byte) 0x80;

  // stream types
  public final static byte PIPE = (byte) 1;
  public final static byte RESULT = (byte) 2;
  public final static byte KEY = (byte) 3;
  public final static byte MESSAGE = (byte) 4;
  public final static byte FILE = (byte) 5;
  public final static String typeList = "Pipe,Result,Key,Message,File";

  // auxiliary binary data types
  public final static byte DC_RAW = (byte) '[';
  /**
   * These are the consecutive ASCII characters [, backslash, ] and ^, values 91 to 94.
   */
  public final static byte DC_BAND = (byte) '\\';
  public final static byte DC_CONST = (byte) ']';
  public final static byte DC_PACK = (byte) '^';
}
