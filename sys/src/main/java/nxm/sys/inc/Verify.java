package nxm.sys.inc;

/**
 * The bits of the verify mask (Midas.verify), in the order of the VERIFY function list
 * "Commands,Switches,Qualifiers,Controls,Beep,Break".
 */
public interface Verify {

  /** Echo each command line before it runs. */
  public static final int COMMANDS = 0x01;
  /** Echo the switches of each command. */
  public static final int SWITCHES = 0x02;
}
