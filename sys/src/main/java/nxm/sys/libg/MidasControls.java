package nxm.sys.libg;

/** A display for a window of control widgets (for example a pipe monitor panel) inside another
 *  program's Swing layout; it works as {@link MidasDisplay}, under its own name.
**/

public class MidasControls
	extends MidasDisplay
{
	private static final long serialVersionUID = 2012021190314L;

	public MidasControls()
	{
		// The name passed here is the only thing that sets this class apart from MidasDisplay.
		super("MidasControls");
	}
}
