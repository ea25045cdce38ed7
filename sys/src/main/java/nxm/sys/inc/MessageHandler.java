package nxm.sys.inc;

import nxm.sys.lib.Message;

/**
 * An object that messages can be sent to (commands, queues, widgets, ...).
 */
public interface MessageHandler {

  /**
   * Handles a message.
   *
   * @param msg the message
   * @return a status, 0 or more when handled, negative when not
   */
  public int processMessage(Message msg);
}
