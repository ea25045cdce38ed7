/*
 * Command whose hooks add nothing: checkin and setArgs defer to Command, while open,
 * processMessage and close return -1 and process returns 9.
 */
package nxm.sys.lib;

import nxm.sys.inc.Constants;

public class NPrimitive extends Command implements Constants {

  @Override
  public int checkin(Midas M) {
    return super.checkin(M);
  }

  @Override
  public void setArgs(Args args) {
    super.setArgs(args);
  }

  @Override
  public int open() {
    return (-1);
  }

  @Override
  public int process() {
    return (9);
  }

  @Override
  public int processMessage(Message msg) {
    return (-1);
  }

  @Override
  public int close() {
    return (-1);
  }
}
