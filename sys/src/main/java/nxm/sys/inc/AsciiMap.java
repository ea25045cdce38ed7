package nxm.sys.inc;

/**
 * Marks a class that works on text by characters of the ASCII set (parsers, generators).
 * UnicodeMap adds the non-ASCII symbols that text commonly uses.
 */
public interface AsciiMap {
}
