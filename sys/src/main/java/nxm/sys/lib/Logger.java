package nxm.sys.lib;

/**
 * A Logger takes over the messages (INFO, WARN, ERROR, ...) of a Midas context: when a Midas has
 * a logger, its messages go to {@link #processMessage} instead of straight to the terminal
 * (see Midas.message and Midas.setLogger).
 */
public abstract class Logger {

  /** The Midas context the logger was made for (may be null). */
  protected Midas M;

  /**
   * @param M the Midas context the logger is made for (may be null)
   */
  public Logger(Midas M) {
    // Only the context the logger was made for is kept here. processMessage receives the sending
    // context separately, and that context may differ from M.
    this.M = M;
  }

  /**
   * Takes one message.
   *
   * @param midas the context that sent it
   * @param type  the message type (INFO, WARN, ERROR, DEPRECATE, TEXT, ...)
   * @param text  the message text
   * @param from  the ID of the sender, or null
   */
  public abstract void processMessage(Midas midas, CharSequence type, CharSequence text, CharSequence from);

  /** Opens the log at the given file or name. */
  public abstract void open(Object fn);

  /** Writes out what is buffered. */
  public abstract void flush();

  /** Closes the log. */
  public abstract void close();

  /** Saves the log off (for example to a backup) and starts it again. */
  public abstract void saveOff();

  /** @return the size of the log, -1 if not known */
  public abstract int getSize();
}
