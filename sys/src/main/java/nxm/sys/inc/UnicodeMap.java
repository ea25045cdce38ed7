package nxm.sys.inc;

/**
* <b>UnicodeMap  </b> is a list of additional Unicode characters and
* symbols that are commonly used in text.
* <p> This list includes values specific to scientific units 
* and/or properties of arithmetic and geometry.
* </p>
**/
public interface UnicodeMap extends AsciiMap {

  /**
   * The values are Unicode code points. All of them except INFINITY are below 0x100.
   */
  public static final char DEGREE_SIGN = 0xB0; 
  public static final char PLUS_MINUS_SIGN = 0xB1; 
  public static final char SUPERSCRIPT_TWO = 0xB2; 
  public static final char SUPERSCRIPT_THREE = 0xB3; 
  public static final char MICRO_SIGN = 0xB5; 
  public static final char MIDDLE_DOT = 0xB7; 
  public static final char SUPERSCRIPT_ONE = 0xB9; 
  public static final char INFINITY = 0x221E;
  
  /**
   * These have the same values as SUPERSCRIPT_TWO and SUPERSCRIPT_THREE, so a switch on these
   * characters cannot use both names as separate cases.
   */
  public static final char SQUARED = 0xB2;      // alias 
  public static final char CUBED   = 0xB3;      // alias 

}
