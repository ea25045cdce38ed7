package nxm.sys.lib;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;

/**
 * Processor class provides basic component to process multiple Command objects
 * in turn.
 */
public class Processor implements IDable, MessageHandler, Commandable {
	/** Name of this Processor */
	public String id;

	/** Mail/proxy address to this Processor */
	public String address;

	/** Current state of the Processor */
	public int state = 0;

	/** Commands for this Processor to handle */
	public KeyVector commands = new KeyVector(16);

	/**
	 * Processor constructor.
	 */
	public Processor() {
	}

	/**
	 * Opens the Processor in the "open" state, sets up resources, and prepares
	 * to execute.
	 * 
	 * @return the stage achieved, normally 2 (open)
	 */
	@Override
	public int open() {
		return 2;
	}

	/**
	 * Runs the Processor in the "enabled" state, executing Commands until the
	 * Processor is shut down, and then in finishes by closing down.
	 */
	public void run() {
		// Resets the state before opening, so a Processor that has already run starts again from
		// 0.
		state = 0;
		state = open();
		// 9 = shut down, 10 = run terminated
		while (state != 9 && state != 10) {
			int status = process();
			if (status == -1) {
				// Sleeps 0.0125 s (12.5 ms) only when no Command did work on this pass. While any
				// Command stays busy, the loop runs again with no delay.
				Time.sleep(0.0125);
			}
		}
		state = close();
	}

	/**
	 * Processes each Command once, delivering a queued message if one is
	 * waiting, otherwise running the Command itself.
	 * 
	 * @return 0 if any Command did work, else -1 (idle)
	 */
	@Override
	public int process() {
		int status = -1;
		for (int i = 0; i < commands.size(); i++) {
			Command cmd = (Command) commands.get(i);
			int cstatus = cmd.state;
			// A finished Command (9 or 10) counts as idle unless the message or process call below
			// returns another status.
			if (cstatus == 9 || cstatus == 10) {
				cstatus = -1;
			}
			// Queued mail takes priority. A Command with a waiting message is not processed on
			// this pass; only one message is handled per pass.
			if (cmd.queue.getAvail() > 0) {
				cstatus = cmd.processMessage(cmd.queue.get());
			} else if (cmd.isPiped)
				if (cmd.M.pipeMode == Midas.PRUN)
					cstatus = cmd.process();
				else
					cstatus = -1;
			else {
				cstatus = cmd.process();
			}
			// -1 = idle, 8 = suspended
			if (cstatus != -1 && cstatus != 8) {
				status = 0;
			}
		}
		return status;
	}

	/**
	 * Processes any mail element found waiting. Normally, the mail would be
	 * queued to a specific Command but could be processed "out of band" if
	 * desired.
	 * 
	 * @param msg
	 *            mail message to be delivered
	 * @return -1 (idle), or the completion status of the mail
	 */
	@Override
	public int processMessage(Message msg) {
		return -1;
	}

	/**
	 * Shuts down the Processor and frees up any resources being retained.
	 * 
	 * @return the stage achieved, normally 9 (shut down)
	 */
	@Override
	public int close() {
		// Marks each Command as shut down but leaves it in the list.
		for (int i = 0; i < commands.size(); i++) {
			Command cmd = (Command) commands.get(i);
			cmd.state = 9;
		}
		return 9;
	}

	/**
	 * Adds a Command to the commands managed by the Processor.
	 * 
	 * @param cmd
	 *            command to be added
	 * @return the new number of commands for the Processor
	 */
	public int addCommand(Command cmd) {
		// Commands are keyed by cmd.id, so remCommand removes by that id rather than by object
		// identity.
		commands.add(cmd.id, cmd);
		return commands.size();
	}

	/**
	 * Removes a Command from the commands managed by the Processor.
	 * 
	 * @param cmd
	 *            command to be removed
	 * @return the new number of commands for the Processor
	 */
	public int remCommand(Command cmd) {
		commands.remove(cmd.id);
		return commands.size();
	}

	/**
	 * Sets an identifier for this Processor.
	 * 
	 * @param id
	 *            name to be assigned
	 */
	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Returns the identifier for this Processor, being a name which is unique
	 * within the process.
	 * 
	 * @return string containing name of the Processor
	 */
	@Override
	public String getID() {
		return id;
	}

	/**
	 * Sets the address for this Processor.
	 * 
	 * @param address
	 *            address to be assigned
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the address for this Processor, being a name which is unique
	 * within the VM.
	 * 
	 * @return string containing address of the Processor
	 */
	public String getAddress() {
		return address;
	}
}
