package nxm.sys.libg;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasThread;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** Encapsulation of MidasCommand as a bean.
**/

public class MidasBean
	implements MessageHandler, Runnable, Commandable
{
	private static final double SLEEP_INTERVAL = 0.1; // seconds

	private Command cmd;	// command
	private int state;	// command state
	private MidasDisplay panel;
	private String id;
	private Midas midas;
	private String command;
	private double cmdOpenTimeout;
	private double cmdCloseTimeout;

	private Thread thread;

	/** Create a MidasBean for the given command.
	*** @param midas Midas instance creating this bean
	*** @param command Midas command string to execute for this bean
	*** @param panel If not null this identifies the MidasDisplay on which
	*** the command's panel/window will reside.
	*** @param id Optional command display ID to attach to the panel.<BR>
	*** Note: if id is not null and 'command' has a /ID=? value,
	*** it shall be given precendent,
	*** otherwise 'id' shall be added as a /ID=? option to the command.
	**/
	public MidasBean(final Midas midas, final String command,
		final MidasDisplay panel, final String id)
	{
		this.midas = midas;
		this.command = command;
		this.state = 0;
		this.panel = panel;
		// The id is stored in upper case, but the mismatch check below ignores case.
		this.id = (id == null ? null : id.toUpperCase());

		Args args = Args.parseCommand(midas, command);
		// Options are inserted right after the command name. For "FOO x" with id "w", the result
		// is "FOO/ID=W x", and then "FOO/BG/ID=W x".
		int cmdLgth = args.getName().length();
		if (panel != null && id == null) {
			midas.warning("MidasBean: Creating a graphical MidasBean but " +
				"given a null ID.");
		} else
		if (id != null) {
			if (args.isPresent("/ID")) {
				if (!args.getS("/ID").equalsIgnoreCase(id)) {
					midas.warning("MidasBean: ID of command '" +
						command + "' does not match '" + id + "'.");
				}
			} else {
				this.command =
					this.command.substring(0,cmdLgth) +
					"/ID="+this.id + 
					this.command.substring(cmdLgth);
			}
		}
		// Every bean command runs with /BG.
		if (!args.isPresent("/BG")) {
			this.command =
				this.command.substring(0,cmdLgth) +
				"/BG" +
				this.command.substring(cmdLgth);
		}

		/* timeouts from the command's switches */
		cmdOpenTimeout  = args.getD("/CMDOPENTIMEOUT", -1.0);
		// By default, open waits with no limit (-1) and close waits 1 second.
		cmdCloseTimeout = args.getD("/CMDCLOSETIMEOUT", 1.0);
	}

	public static MidasBean createBean(final Midas midas, final String command)
	{
		return createBean(midas, command, null, null);
	}

	/** Create a MidasBean for the given command.
	*** @param midas Midas instance creating this bean
	*** @param command Midas command string to execute for this bean
	*** @param panel If not null this identifies the MidasDisplay on which
	*** the command's panel/window will reside.
	*** @param id Optional command display ID to attach to the panel.<BR>
	*** Note: if id is not null and 'command' has a /ID=? value,
	*** it shall be given precendent,
	*** otherwise 'id' shall be added as a /ID=? option to the command.
	**/
	public static MidasBean createBean(
		final Midas midas, final String command,
		final MidasDisplay panel, final String id)
	{

		MidasBean bean = new MidasBean(midas, command, panel, id);
		bean.start();

		// wait for command to become active
		int numLoops = Integer.MAX_VALUE;
		// A negative timeout waits without bound; 2.5 seconds gives 25 loops of 0.1 s.
		if (bean.cmdOpenTimeout >= 0.0)
			numLoops = (int)(bean.cmdOpenTimeout / SLEEP_INTERVAL);
		// The state stays 0 until the thread's open sets it to 2.
		while (bean.getState() == 0 && (numLoops-- > 0))
			Time.sleep(SLEEP_INTERVAL);

		return bean;

	}

	public synchronized MidasDisplay getPanel()
	{
		return this.panel;
	}

	public final synchronized int getState()
	{
		return state;
	}

	// Runnable methods -----------------------------------------------

	public int open()
	{

		Table win = (Table)midas.registry.get("WIN");
		if (win == null) {
			win = new Table();
			midas.registry.put("WIN", win);
		}
		// The panel is registered under the id in the WIN table before the command runs.
		win.put(id, panel);
		cmd = Shell.runCommand(midas, command);
		if (cmd != null && thread != null) {
			String currentName = thread.getName();
			thread.setName(currentName + "-" + cmd.getName());
		}
		state = 2;
		
		return 0;

	}

	public int process()
	{

		// Returns -1 (keep polling) until the command reaches state 4. Returns 9 when it is done
		// or there is no command.
		if (cmd != null && cmd.state != 4) {
			return -1;
		}

		return 9;
	}

	synchronized void closeCommand()
	{
		// The finish-and-wait sequence happens only for a command with a message queue.
		if (cmd != null && cmd.MQ != null) {
			// Send a finish message to the command,
			// wait for it to actually go DONE,
			// and then do a complete close
			cmd.setState("FINISH");

			// Wait for command 'cmd' to go DONE
			int numLoops = (cmdCloseTimeout < 0.0) 
				? Integer.MAX_VALUE 
				: (int)(cmdCloseTimeout/SLEEP_INTERVAL);
			int ii = 0;
			// With the default 1-second timeout this polls 10 times.
			while ((ii < numLoops) && (cmd.state != 4)) {
				Time.sleep(SLEEP_INTERVAL);
				ii++;
			}

			if (cmd.state != 4) {
				midas.warning("Command still not DONE, so closing directly: " +
					cmd);
				cmd.close();
			}

			// Remove command from registry (if it's still there)
			Object objInRegistry = midas.registry.get(cmd.id);
			if (objInRegistry != null) {
				midas.warning("Command is still in registry, removing: " +
					cmd.id);
				midas.registry.remove(cmd.id);
			}

			Object winPanel4Cmd = midas.registry.get("WIN." + id);
			// The entry is removed only if it is this bean's own panel (compared by identity).
			if (winPanel4Cmd != null && winPanel4Cmd == panel) {
				midas.registry.remove("WIN." + id);
			}
		}

		// do not send close command messages
		cmd = null;
	}

	public int close()
	{

		closeCommand();

		return 0;

	}

	public final void run()
	{
		int status = 0;

		status = open();

		// States: 2 while running, 3 while closing, 4 once closed.
		state = 2;
		while (status != 9) {
			status = process();
			if (status == -1) {
				Time.sleep(SLEEP_INTERVAL);
			}
		}
		state = 3;

		status = close();
		state = 4;

	}

	public final MidasBean start()
	{
		// The thread is named after the id, or after the next thread number when there is no id.
		String threadName = "MidasBean-" + ((id == null) ? 
			Integer.valueOf(MidasThread.nextThreadNum()) : id);
		thread = new MidasThread(midas, this, threadName);
		thread.start();
		return this;
	}

	// Commandable Methods -----------------------------------------

	public final synchronized Command getCommand()
	{
		return this.cmd;
	}

	public synchronized MessageHandler getMessageHandler()
	{
		return this.getCommand();
	}

	public int processMessage(Message msg)
	{
		if (this.getMessageHandler() != null) {
			return this.getMessageHandler().processMessage(msg);
		} else {
			return 0;
		}
	}

	public String getId()
	{
		return this.id;
	}

	// --------------------------------------------------------

	public String toString()
	{
		return "MidasBean: " + this.cmd + " ID=" + this.id;
	}

}
