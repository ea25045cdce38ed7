package nxm.sys.inc;

/**
 * An object that runs like a command: opened once, processed until done, then closed.
 * Status codes are those of a command: 0 = did work, -1 = idle, 9 = done.
 */
public interface Commandable {

  /** Opens, @return the status (or the stage reached) */
  public int open();

  /** Does one unit of work, @return the status */
  public int process();

  /** Closes, @return the status (or the stage reached) */
  public int close();
}
