package nxm.sys.inc;

import nxm.sys.lib.Terminal;

/**
 * The program that hosts a Shell (for example the NeXtMidas front end): the shell asks it for its
 * start-up settings.
 */
public interface ShellParent {

  /** @return the root folder (or URL) of the installation */
  public String getNmRoot();

  /** @return the AUX settings as "write read" */
  public String getAux();

  /** @return the option tree list */
  public String getOpts();

  /** @return the current working directory, ending with a separator */
  public String getCWD();

  /** @return the user start-up macro, or null */
  public String getNMS();

  /** @return the user home directory, ending with a separator */
  public String getHome();

  /** @return the server name, or null */
  public String getServer();

  /** @return the graphics theme, or null */
  public String getTheme();

  /** @return the graphics style, or null */
  public String getStyle();

  /** @return the terminal to use, or null for the default */
  public Terminal getTerminal();
}
